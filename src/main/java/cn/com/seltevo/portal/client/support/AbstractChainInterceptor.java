package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.RemoteException;

/**
 * A link of the request chain. intercept runs before the request goes on (chain.execute); filter
 * gets what came back from the rest of the chain: its response, or the exception it failed with.
 */
public abstract class AbstractChainInterceptor {

	public abstract EntityEnclosingResponse intercept(Request request, Context context,
			RequestChainExecutor.VirtualChainExecutor chain) throws PortalException;

	/**
	 * Rethrows an exception; an HTTP status other than 2xx is a RemoteException.
	 */
	public void filter(Context context, Request request, EntityEnclosingResponse response, PortalException ex)
			throws PortalException {
		if (ex != null) {
			throw ex;
		}
		if (!response.isSuccessful()) {
			throw new RemoteException(PortalError.UNKNOWN, "HTTP " + response.getStatus());
		}
	}
}
