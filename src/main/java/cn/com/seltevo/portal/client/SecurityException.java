package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;

/**
 * The portal refused the app's access or the session.
 */
public class SecurityException extends PortalException {

	public SecurityException(PortalError error, String description) {
		super(error, description);
	}
}
