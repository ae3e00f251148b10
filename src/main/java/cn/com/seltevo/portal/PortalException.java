package cn.com.seltevo.portal;

/**
 * A failed portal operation, with its error kind. A failed HTTP call is UNKNOWN with the
 * IOException as its cause.
 */
public class PortalException extends Exception {

	private final PortalError portalError;

	public PortalException(PortalError portalError, String message) {
		super(message);
		this.portalError = portalError;
	}

	public PortalException(PortalError portalError, String message, Throwable cause) {
		super(message, cause);
		this.portalError = portalError;
	}

	public PortalError getPortalError() {
		return portalError;
	}
}
