package cn.com.seltevo.portal.pojo;

/**
 * The answer to find, connect and heartbeat; the session is null when the address has none.
 */
public class SessionResponse extends ErrorResponse {

	private Session session;

	public Session getSession() {
		return session;
	}
}
