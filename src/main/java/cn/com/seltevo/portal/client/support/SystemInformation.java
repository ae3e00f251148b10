/*
 * Settings holder for the app and the device, filled by setters before it goes to the builder.
 * AccessState sends the id, os, version and shared secret to get the access, and
 * PortalManager.find sends the ip and mac to find the device's session.
 */
package cn.com.seltevo.portal.client.support;

/**
 * The app (id, os, version, shared secret) and the device's address (ip, mac).
 */
public class SystemInformation {

	private String id;
	private String os;
	private String version;
	private String ip;
	private String mac;
	private String sharedSecret;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	/**
	 * The shared secret is left out here, and PortalContext.toString prints this text.
	 */
	@Override
	public String toString() {
		return "SystemInformation{id=" + id + ", os=" + os + ", version=" + version + ", ip=" + ip + ", mac=" + mac + "}";
	}
}
