/*
 * Holds what send adds to a request's form: each attribute with a non-null value, then the
 * username and password when they are set.
 */
package cn.com.seltevo.portal.client.support;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's name and password, plus the tokens (attributes) that a request carries.
 */
public class UserCredentials {

	private String username;
	private String password;
	/**
	 * Keeps insertion order; setting a name again, such as access_token, replaces its value.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
