package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.ops.AbstractRequest;
import cn.com.seltevo.portal.pojo.AccessResponse;

/**
 * The app's access to the portal. It is got once and kept until the connector revokes it, which
 * replaces this state with a new one.
 */
public class AccessState {

	private String accessToken;
	private EntityEnclosingResponse response;

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Gets the access on first use, by the app's id, os, version and shared secret, and attaches
	 * its token to the request. Returns the access response; an error response leaves no access.
	 */
	public synchronized EntityEnclosingResponse authorize(Context context, Request request) throws PortalException {
		if (accessToken == null) {
			PortalContext ctx = (PortalContext) context;
			SystemInformation info = ctx.getSystemInformation();
			AbstractRequest access = AbstractRequest.create(AbstractRequest.Operation.ACCESS)
					.param("id", info.getId()).param("os", info.getOs())
					.param("version", info.getVersion()).param("secret", info.getSharedSecret());
			EntityEnclosingResponse r = ctx.getExecutor().send(access, context);
			AccessResponse a = r.getEntity().get(AccessResponse.class);
			if (!r.isSuccessful() || a == null || PortalError.of(a.getError()) != PortalError.OK) {
				return r;
			}
			accessToken = a.getAccessToken();
			response = r;
		}
		request.getCredentials().setAttribute("access_token", accessToken);
		return response;
	}
}
