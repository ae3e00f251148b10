package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.client.PortalContext;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.ops.AbstractRequest;
import cn.com.seltevo.portal.ops.AbstractRequest.Operation;
import cn.com.seltevo.portal.ops.Find;
import cn.com.seltevo.portal.pojo.SessionResponse;
import cn.com.seltevo.portal.pojo.VersionResponse;

import java.io.Closeable;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The portal client. Every request runs through the chain of AuthenticationInterceptor and
 * AuthorizationInterceptor, then over HTTP to the scheme's server. Update tasks (the heartbeat)
 * run on a pool of daemon threads.
 */
public class PortalManager implements Closeable {

	private final Logger logger = LoggerFactory.getLogger(PortalManager.class);

	private final PortalContext context;
	private final DefaultConnector connector;
	private final ScheduledExecutorService updateTasks;
	private ScheduledFuture<?> heartbeat;

	/**
	 * Told when the heartbeat finds the session gone.
	 */
	public interface HeartbeatListener {
		void sessionLost(PortalException e);
	}

	public static class Builder {
		private SystemInformation systemInformation;
		private Scheme scheme;
		private int retry;
		private int updateTaskThreadSize = 1;

		public Builder setSystemInformation(SystemInformation systemInformation) {
			this.systemInformation = systemInformation;
			return this;
		}

		public Builder setScheme(Scheme scheme) {
			this.scheme = scheme;
			return this;
		}

		/**
		 * How many times a failed HTTP call is tried again.
		 */
		public Builder setRetry(int retry) {
			this.retry = retry;
			return this;
		}

		public Builder setUpdateTaskThreadSize(int size) {
			this.updateTaskThreadSize = size;
			return this;
		}

		public PortalManager build() {
			return new PortalManager(this);
		}
	}

	private PortalManager(Builder b) {
		RequestChainExecutor executor = new RequestChainExecutor(Arrays.<AbstractChainInterceptor>asList(
				new AuthenticationInterceptor(), new AuthorizationInterceptor()));
		context = new PortalContext(this, b.systemInformation, b.scheme, executor, b.retry, b.updateTaskThreadSize);
		connector = context.getConnector();
		updateTasks = Executors.newScheduledThreadPool(b.updateTaskThreadSize, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "portal-update");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	public PortalContext getConfig() {
		return context;
	}

	public Find createFind(String ip, String mac, String sessionContext) {
		return new Find(ip, mac, sessionContext);
	}

	private EntityEnclosingResponse execute(Request request) throws PortalException {
		return context.getExecutor().execute(request, context);
	}

	/**
	 * The session of this device, by the session context, or by its address when that is empty.
	 * The response's session is null when there is none.
	 */
	public synchronized SessionResponse find(String sessionContext) throws PortalException {
		SystemInformation info = context.getSystemInformation();
		Find find = createFind(info.getIp(), info.getMac(), sessionContext);
		return connector.getCurrentSessionState().find(connector, context, find).getEntity().get(SessionResponse.class);
	}

	/**
	 * Logs the user in for the device named by the portal page URL (source-ip, source-mac, nas-ip).
	 */
	public synchronized SessionResponse connect(UserCredentials credentials, String webRedirectUrl) throws PortalException {
		HttpUrl url = HttpUrl.get(webRedirectUrl);
		AbstractRequest connect = AbstractRequest.create(Operation.CONNECT).param("ip", url.queryParameter("source-ip"))
				.param("mac", url.queryParameter("source-mac")).param("nas_ip", url.queryParameter("nas-ip"));
		UserCredentials user = new UserCredentials();
		user.setUsername(credentials.getUsername());
		user.setPassword(credentials.getPassword());
		connect.setCredentials(user);
		SessionResponse response = execute(connect).getEntity().get(SessionResponse.class);
		connector.getCurrentSessionState().keep(connector, response.getSession());
		logger.info("connected {}: {}", user.getUsername(), response.getSession());
		return response;
	}

	public synchronized void disconnect(String sessionId) throws PortalException {
		execute(AbstractRequest.create(Operation.DISCONNECT).param("id", sessionId));
		connector.revokeSession();
		logger.info("disconnected session {}", sessionId);
	}

	public synchronized SessionResponse heartbeat(String sessionId) throws PortalException {
		return execute(AbstractRequest.create(Operation.HEARTBEAT).param("id", sessionId)).getEntity()
				.get(SessionResponse.class);
	}

	/**
	 * Beats every interval seconds on an update task until stopped or until the session is lost,
	 * which the listener is told.
	 */
	public synchronized void startHeartbeat(final String sessionId, int intervalSeconds, final HeartbeatListener listener) {
		stopHeartbeat();
		heartbeat = updateTasks.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					heartbeat(sessionId);
				} catch (PortalException e) {
					PortalError err = e.getPortalError();
					if (err.isSessionObsolete() || err.isSessionSecurityError()) {
						logger.info("session {} lost: {}", sessionId, e.getMessage());
						stopHeartbeat();
						listener.sessionLost(e);
					} else {
						logger.warn("heartbeat failed: {}", e.toString());
					}
				}
			}
		}, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
	}

	public synchronized void stopHeartbeat() {
		if (heartbeat != null) {
			heartbeat.cancel(false);
			heartbeat = null;
		}
	}

	/**
	 * The newest version for this os and its download URL; up to date when version is the newest.
	 */
	public synchronized VersionResponse checkVersion(String os, String version) throws PortalException {
		return execute(AbstractRequest.create(Operation.VERSION).param("os", os).param("version", version))
				.getEntity().get(VersionResponse.class);
	}

	@Override
	public void close() {
		stopHeartbeat();
		updateTasks.shutdownNow();
	}
}
