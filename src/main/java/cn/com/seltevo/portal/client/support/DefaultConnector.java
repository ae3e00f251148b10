package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.client.AccessState;
import cn.com.seltevo.portal.client.SessionState;

/**
 * Keeps the app's access and the session (its state, token and context) between requests.
 */
public class DefaultConnector {

	private AccessState accessState = new AccessState();
	private SessionState sessionState = new SessionState();
	private String sessionToken;
	private String sessionContext;

	public synchronized AccessState getCurrentAccessState() {
		return accessState;
	}

	public synchronized SessionState getCurrentSessionState() {
		return sessionState;
	}

	public synchronized String getSessionToken() {
		return sessionToken;
	}

	public synchronized void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public synchronized String getSessionContext() {
		return sessionContext;
	}

	public synchronized void setSessionContext(String sessionContext) {
		this.sessionContext = sessionContext;
	}

	/**
	 * Drops the access; the next guarded request gets a new one.
	 */
	public synchronized void revokeAccess() {
		accessState = new AccessState();
	}

	/**
	 * Drops the session, its token and context; the next request that needs a session finds it
	 * again.
	 */
	public synchronized void revokeSession() {
		sessionState = new SessionState();
		sessionToken = null;
		sessionContext = null;
	}
}
