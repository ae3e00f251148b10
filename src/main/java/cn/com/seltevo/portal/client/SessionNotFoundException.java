package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;

/**
 * A request needs a session and the find found none at this address.
 */
public class SessionNotFoundException extends PortalException {

	public SessionNotFoundException() {
		super(PortalError.SESSION_EXPIRED, "no session found");
	}
}
