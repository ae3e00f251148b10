package cn.com.seltevo.portal.client;

/**
 * Where the portal API is: requests go to scheme://server:port + uri, carrying the header named
 * by header with the version. header and meta name the portal page's header and meta tag that
 * announce the scheme; host is the portal's host name.
 */
public class Scheme {

	private String header;
	private String meta;
	private String scheme;
	private String host;
	private String server;
	private int port;
	private String version;
	private String uri;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return scheme + "://" + server + ":" + port + uri + "?version=" + version + " (host " + host + ")";
	}
}
