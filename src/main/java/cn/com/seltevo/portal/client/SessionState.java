package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.support.DefaultConnector;
import cn.com.seltevo.portal.ops.Find;
import cn.com.seltevo.portal.pojo.Session;
import cn.com.seltevo.portal.pojo.SessionResponse;

/**
 * The session last found or connected. The connector replaces it when it revokes the session.
 */
public class SessionState {

	private Session session;

	public Session getSession() {
		return session;
	}

	/**
	 * Runs the find through the request chain and keeps the session it returns, if any.
	 */
	public EntityEnclosingResponse find(DefaultConnector connector, Context context, Find find) throws PortalException {
		EntityEnclosingResponse response = ((PortalContext) context).getExecutor().execute(find, context);
		SessionResponse sr = response.getEntity().get(SessionResponse.class);
		keep(connector, sr == null ? null : sr.getSession());
		if (session != null) {
			// the find shares the credentials of the request that needed it
			find.getCredentials().setAttribute("session_token", session.getToken());
		}
		return response;
	}

	/**
	 * Keeps the session and gives its token and context to the connector; null clears them.
	 */
	public void keep(DefaultConnector connector, Session session) {
		this.session = session;
		connector.setSessionToken(session == null ? null : session.getToken());
		connector.setSessionContext(session == null ? null : session.getContext());
	}
}
