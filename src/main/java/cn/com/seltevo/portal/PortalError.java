package cn.com.seltevo.portal;

/**
 * The error kinds of the portal API; the value is the "error" field of a response.
 */
public enum PortalError {

	OK(0, "ok"),
	ACCESS_EXPIRED(1001, "access expired"),
	ACCESS_INVALID(1002, "unknown or invalid access token"),
	INVALID_APP(1003, "unknown app or wrong shared secret"),
	SESSION_EXPIRED(1011, "unknown or expired session"),
	SESSION_DENIED(1012, "session of another device"),
	WRONG_PASSWORD(1021, "wrong username or password"),
	UNKNOWN(1098, "operation failed");

	private final int value;
	private final String reason;

	PortalError(int value, String reason) {
		this.value = value;
		this.reason = reason;
	}

	public int getValue() {
		return value;
	}

	public String getReason() {
		return reason;
	}

	public boolean isAccessObsolete() {
		return this == ACCESS_EXPIRED;
	}

	public boolean isAccessError() {
		return this == ACCESS_INVALID;
	}

	public boolean isAccessSecurityError() {
		return this == INVALID_APP;
	}

	public boolean isSessionObsolete() {
		return this == SESSION_EXPIRED;
	}

	public boolean isSessionSecurityError() {
		return this == SESSION_DENIED;
	}

	public boolean isAuthenticationError() {
		return this == WRONG_PASSWORD;
	}

	/**
	 * The kind of a response's error value; UNKNOWN for a value not listed here.
	 */
	public static PortalError of(int value) {
		for (PortalError e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		return UNKNOWN;
	}
}
