/*
 * Builds the requests the client sends: create gives an anonymous subclass for one operation, and
 * param and setCredentials fill it before the executor sends it. The operation fixes the path that
 * send appends to the scheme's uri, and through Managed, whether the request needs the app's
 * access.
 */
package cn.com.seltevo.portal.ops;

import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.Managed;
import cn.com.seltevo.portal.client.support.UserCredentials;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request of one portal operation, with its form parameters and credentials.
 */
public abstract class AbstractRequest implements Request, Managed {

	/**
	 * The operations of the portal API: the path under the scheme's uri, whether the app's access
	 * is needed and whether a session is needed.
	 */
	public enum Operation {
		/**
		 * Needs no access itself, since AccessState sends it directly with send, outside the
		 * chain.
		 */
		ACCESS("access", false, false),
		FIND("find", true, false),
		CONNECT("connect", true, false),
		DISCONNECT("disconnect", true, true),
		HEARTBEAT("heartbeat", true, true),
		VERSION("version", true, false);

		private final String path;
		private final boolean authentication;
		private final boolean session;

		Operation(String path, boolean authentication, boolean session) {
			this.path = path;
			this.authentication = authentication;
			this.session = session;
		}

		public boolean requiresAuthentication() {
			return authentication;
		}

		public boolean requiresSession() {
			return session;
		}
	}

	private final Operation operation;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	/**
	 * Starts empty and, unless replaced, is the object that AccessState writes the access token
	 * into before the HTTP call.
	 */
	private UserCredentials credentials = new UserCredentials();

	protected AbstractRequest(Operation operation) {
		this.operation = operation;
	}

	public static AbstractRequest create(Operation operation) {
		return new AbstractRequest(operation) {
		};
	}

	public Operation getOperation() {
		return operation;
	}

	/**
	 * Keeps order and replaces a repeated name; a null value is kept, but send leaves it out of
	 * the form, as with a null session context in Find.
	 */
	public AbstractRequest param(String name, String value) {
		parameters.put(name, value);
		return this;
	}

	@Override
	public String getPath() {
		return operation.path;
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public UserCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public boolean requiresAuthentication() {
		return operation.requiresAuthentication();
	}

	@Override
	public String toString() {
		return operation + " " + parameters;
	}
}
