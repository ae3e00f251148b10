package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.PortalError;

/**
 * The portal knows no app of this id and shared secret.
 */
public class InvalidAppCredentialsException extends SecurityException {

	public InvalidAppCredentialsException(String description) {
		super(PortalError.INVALID_APP, description);
	}
}
