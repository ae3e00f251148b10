package cn.com.seltevo.portal.client;

/**
 * Where the network redirected the client: the portal's scheme and the portal page's URL.
 */
public class WebRedirection {

	private final Scheme scheme;
	private final String webRedirectUrl;

	public WebRedirection(Scheme scheme, String webRedirectUrl) {
		this.scheme = scheme;
		this.webRedirectUrl = webRedirectUrl;
	}

	public Scheme getScheme() {
		return scheme;
	}

	public String getWebRedirectUrl() {
		return webRedirectUrl;
	}

	@Override
	public String toString() {
		return "WebRedirection{" + scheme + ", " + webRedirectUrl + "}";
	}
}
