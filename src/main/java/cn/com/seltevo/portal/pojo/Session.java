package cn.com.seltevo.portal.pojo;

/**
 * A portal session: its token and context, the user and the device's address, and the seconds it
 * has been online.
 */
public class Session {

	private String id;
	private String token;
	private String context;
	private String username;
	private String ip;
	private String mac;
	private long time;

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public String getContext() {
		return context;
	}

	public String getUsername() {
		return username;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "Session{" + id + ", " + username + "@" + ip + ", " + time + "s}";
	}
}
