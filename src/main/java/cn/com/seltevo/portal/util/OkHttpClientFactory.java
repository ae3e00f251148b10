package cn.com.seltevo.portal.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the library, built from the timeout and redirect settings.
 */
public class OkHttpClientFactory {

	private static int timeout = 10;
	private static boolean followRedirects = true;
	private static OkHttpClient client;

	/**
	 * Connect, read and write timeout in seconds.
	 */
	public static synchronized void timeout(int seconds) {
		timeout = seconds;
		client = null;
	}

	public static synchronized void followRedirects(boolean follow) {
		followRedirects = follow;
		client = null;
	}

	public static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.SECONDS)
					.readTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS)
					.followRedirects(followRedirects).followSslRedirects(followRedirects).build();
		}
		return client;
	}
}
