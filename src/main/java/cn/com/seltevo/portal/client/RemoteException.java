package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;

/**
 * The portal answered with an error.
 */
public class RemoteException extends PortalException {

	public RemoteException(PortalError error, String description) {
		super(error, description);
	}
}
