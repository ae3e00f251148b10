/*
 * Runs a sample portal client from the command line. init builds user credentials, sets the HTTP
 * timeout and redirect policy, loads device information from a classpath properties file and
 * builds a PortalManager. start then asks the portal for an existing session and either
 * disconnects it or connects with the credentials. init must run before start, because start uses
 * the manager and credentials that init creates; the manager is closed only when one of these
 * steps throws a PortalException.
 */
package cn.com.seltevo.portal.client.support.example;

import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.pojo.Session;
import cn.com.seltevo.portal.pojo.SessionResponse;
import cn.com.seltevo.portal.util.OkHttpClientFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {


	private static final String PropertiesFilename = "jportal.properties";
	private final Logger logger = LoggerFactory.getLogger(Application.class);

	private UserCredentials credentials;

	private PortalManager portalManager;

	/**
	 * Builds the portal endpoint with its host and port taken from the portal.host and portal.port
	 * system properties when they are set. The same host value fills both the host and server
	 * fields, and the header name fills both header and meta.
	 */
	private Scheme createScheme() {

		Scheme scheme = new Scheme();

		final String SCHEME_HEADER = "X-PWS-Scheme";

		scheme.setHeader(SCHEME_HEADER);
		scheme.setMeta(SCHEME_HEADER);
		scheme.setScheme("http");

		final String HOST = System.getProperty("portal.host", "192.168.3.26");
		scheme.setHost(HOST);
		scheme.setServer(HOST);

		// Integer.getInteger returns the default 8080 when the property is missing or is not a
		// valid integer.
		scheme.setPort(Integer.getInteger("portal.port", 8080));
		scheme.setVersion("1.0");
		scheme.setUri("/portal/api");

		return scheme;

	}

	/**
	 * load this user information from configuration file.
	 */
	private SystemInformation loadSystemInformation() {
		SystemInformation info = new SystemInformation();
		Properties properties = new Properties();

		InputStream inputStream = getClass().getClassLoader().getResourceAsStream(PropertiesFilename);

		// An IOException is only logged, so the SystemInformation is still returned, with
		// whichever fields had not been set left unset.
		try {
			properties.load(new BufferedInputStream(inputStream));

			info.setId(properties.getProperty("id"));
			info.setOs(properties.getProperty("os"));
			info.setVersion(properties.getProperty("version"));
			info.setIp(properties.getProperty("ip"));
			info.setMac(properties.getProperty("mac"));
			info.setSharedSecret(properties.getProperty("sharedSecret"));
			inputStream.close();

			logger.info("- User loaded: " + info);

		} catch (IOException e) {
			logger.error("无法读取配置文件 {}", PropertiesFilename, e);
		}

		return info;
	}

	/**
	 * initialize system configuration here for testing.
	 * @throws PortalException 
	 */
	private void init() throws PortalException {

		credentials = new UserCredentials();
		credentials.setUsername("test0");
		credentials.setPassword("test0");
		
		OkHttpClientFactory.timeout(5);
		OkHttpClientFactory.followRedirects(false); // cut off the chain of the redirection.

		SystemInformation information = loadSystemInformation();
		
		// The retry count of 5 and the two update threads go to the builder as given; the loaded
		// information may have null fields if the properties file lacked keys.
		portalManager = PortalManager.createBuilder().setSystemInformation(information).setRetry(5)
				.setScheme(createScheme()).setUpdateTaskThreadSize(2).build();

		logger.debug("portal manager created, {}", portalManager.getConfig());

	}

	private void start() throws IOException, PortalException {
			// An empty string is passed to find. A non-null session in the reply means this device
			// is already online, so the sample disconnects that session by id instead of
			// connecting again.
			SessionResponse response = portalManager.find("");
			Session session = response.getSession();
			
			if (session != null) {

				logger.info("> Already online.");
				portalManager.disconnect(session.getId());
				
			} else {
				// A fresh Scheme is built so the login URL uses the same host and port as the
				// manager; the host is also sent as source-ip and nas-ip, and source-mac is left
				// empty.
				Scheme scheme = createScheme();
				portalManager.connect(this.credentials, "http://" + scheme.getHost() + ":" + scheme.getPort() + "/portal?source-ip=" + scheme.getHost() + "&source-mac=&nas-ip=" + scheme.getHost());
			}
	}

	private void stop() throws IOException {
		portalManager.close();
	}

	public static void main(String[] args) throws IOException {
		Application application = new Application();
		
		try {
			application.init();
			application.start();
		} catch (PortalException e) {
			// Logs the portal error value and reason from the exception, then closes the manager
			// through stop.
			application.logger.error("portal error: {{}}, '{}'. {}", e.getPortalError().getValue(),
					e.getPortalError().getReason(), e.getMessage());
			application.stop();
		}
	}
}
