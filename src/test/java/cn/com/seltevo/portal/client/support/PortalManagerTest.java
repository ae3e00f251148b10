/*
 * Tests PortalManager against a PortalServer that is started on a free port (0) for each test and
 * stopped after it, with account test0:test0 and version 1.2.0 offered. manager builds a new
 * client with the given shared secret, aimed at /portal/api on that port. connector exposes the
 * client's DefaultConnector, so the tests can check the access and session tokens it keeps.
 */
package cn.com.seltevo.portal.client.support;

import static org.junit.Assert.*;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.AccessState;
import cn.com.seltevo.portal.client.InvalidAppCredentialsException;
import cn.com.seltevo.portal.client.RemoteException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.SecurityException;
import cn.com.seltevo.portal.client.support.example.Application;

import org.junit.After;
import org.junit.Test;

import stubs.portal.PortalServer;

public class PortalManagerTest {

	static final String SECRET = "YOUR_SHARED_SECRET"; // as in jportal.properties
	private PortalServer server;

	/**
	 * accessLifetime goes to the server; accessRules passes 1 so that its 1.1 s sleep outlasts the
	 * token.
	 */
	private void start(int accessLifetime) throws Exception {
		server = PortalServer.start(0, "jportal", SECRET, "test0:test0", accessLifetime, "1.2.0", "http://127.0.0.1/a.apk");
	}

	@After
	public void stop() {
		server.stop();
	}

	private PortalManager manager(String secret) {
		SystemInformation info = new SystemInformation();
		info.setId("jportal");
		info.setOs("android");
		info.setVersion("1.1.10");
		info.setIp("127.0.0.1");
		info.setSharedSecret(secret);
		Scheme scheme = new Scheme();
		scheme.setScheme("http");
		scheme.setServer("127.0.0.1");
		scheme.setPort(server.getPort());
		scheme.setUri("/portal/api");
		return PortalManager.createBuilder().setSystemInformation(info).setScheme(scheme).build();
	}

	private static DefaultConnector connector(PortalManager m) {
		return m.getConfig().getConnector();
	}

	@Test
	public void exampleConnectsTest0ThenDisconnects() throws Exception {
		start(3600);
		// The example Application takes the server address from these properties. Its first run
		// connects test0, and the second run, finding that session, disconnects it.
		System.setProperty("portal.host", "127.0.0.1");
		System.setProperty("portal.port", String.valueOf(server.getPort()));
		Application.main(new String[0]);
		assertEquals("test0", manager(SECRET).find("").getSession().getUsername());
		Application.main(new String[0]);
		assertNull(manager(SECRET).find("").getSession());
	}

	@Test
	public void accessRules() throws Exception {
		start(1);
		PortalManager bad = manager("wrong");
		// A rejected shared secret has to leave the connector's access state object in place,
		// which is checked by identity.
		AccessState kept = connector(bad).getCurrentAccessState();
		try {
			bad.find("");
			fail();
		} catch (InvalidAppCredentialsException e) {
			assertSame(kept, connector(bad).getCurrentAccessState());
		}

		PortalManager m = manager(SECRET);
		m.find("");
		String first = connector(m).getCurrentAccessState().getAccessToken();
		// After 1.1 s the 1 s access lifetime has passed, so the next find fails with
		// ACCESS_EXPIRED and clears the token; the find after that obtains a different token.
		Thread.sleep(1100);
		try {
			m.find("");
			fail();
		} catch (PortalException e) {
			assertEquals(PortalError.ACCESS_EXPIRED, e.getPortalError());
			assertNull(connector(m).getCurrentAccessState().getAccessToken());
		}
		m.find("");
		assertNotEquals(first, connector(m).getCurrentAccessState().getAccessToken());
	}

	@Test
	public void sessionRules() throws Exception {
		start(3600);
		PortalManager m = manager(SECRET);
		UserCredentials user = new UserCredentials();
		user.setUsername("test0");
		user.setPassword("wrong");
		String url = "http://127.0.0.1/portal?source-ip=127.0.0.1&source-mac=&nas-ip=127.0.0.1";
		try {
			m.connect(user, url);
			fail();
		} catch (RemoteException e) {
			assertEquals(PortalError.WRONG_PASSWORD, e.getPortalError());
		}
		user.setPassword("test0");
		String id = m.connect(user, url).getSession().getId();

		// A second client ends the session that m opened, so m's disconnect with the now stale id
		// has to fail with SESSION_EXPIRED and drop m's session token.
		PortalManager other = manager(SECRET);
		other.disconnect(other.find("").getSession().getId());
		try {
			m.disconnect(id);
			fail();
		} catch (SecurityException e) {
			assertEquals(PortalError.SESSION_EXPIRED, e.getPortalError());
			assertNull(connector(m).getSessionToken());
		}
	}
}
