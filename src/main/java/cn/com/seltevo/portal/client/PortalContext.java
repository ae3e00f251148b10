/*
 * Holds one PortalManager's settings and the shared objects its requests run with. PortalManager
 * builds it once from the builder's values and an executor of its two interceptors, then takes the
 * connector from it. AccessState, SessionState and RequestChainExecutor cast the Context they are
 * given back to this class to reach the system information, scheme, executor and retry count.
 */
package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.client.support.DefaultConnector;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.RequestChainExecutor;
import cn.com.seltevo.portal.client.support.SystemInformation;

/**
 * What a PortalManager's requests run in: its settings, connector and request chain.
 */
public class PortalContext implements Context {

	private final PortalManager client;
	private final SystemInformation systemInformation;
	private final Scheme scheme;
	/**
	 * Made here, so each context has its own connector, which holds the access and session state
	 * shared by every request of its manager.
	 */
	private final DefaultConnector connector = new DefaultConnector();
	private final RequestChainExecutor executor;
	/**
	 * Extra tries of a failed HTTP call: send loops retry + 1 times, so 2 gives three tries and 0
	 * gives one.
	 */
	private final int retry;
	private final int updateTaskThreadSize;

	public PortalContext(PortalManager client, SystemInformation systemInformation, Scheme scheme,
			RequestChainExecutor executor, int retry, int updateTaskThreadSize) {
		this.client = client;
		this.systemInformation = systemInformation;
		this.scheme = scheme;
		this.executor = executor;
		this.retry = retry;
		this.updateTaskThreadSize = updateTaskThreadSize;
	}

	public PortalManager getClient() {
		return client;
	}

	public SystemInformation getSystemInformation() {
		return systemInformation;
	}

	public Scheme getScheme() {
		return scheme;
	}

	public DefaultConnector getConnector() {
		return connector;
	}

	public RequestChainExecutor getExecutor() {
		return executor;
	}

	public int getRetry() {
		return retry;
	}

	@Override
	public String toString() {
		return "PortalContext{scheme=" + scheme + ", system=" + systemInformation + ", retry=" + retry
				+ ", updateTaskThreadSize=" + updateTaskThreadSize + "}";
	}
}
