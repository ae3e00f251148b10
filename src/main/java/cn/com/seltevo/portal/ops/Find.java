package cn.com.seltevo.portal.ops;

/**
 * Finds the session of a device: by the session context when one is given, else by its address.
 */
public class Find extends AbstractRequest {

	public Find(String ip, String mac, String context) {
		super(Operation.FIND);
		param("ip", ip);
		param("mac", mac);
		param("context", context);
	}
}
