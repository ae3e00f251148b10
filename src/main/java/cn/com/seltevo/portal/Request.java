package cn.com.seltevo.portal;

import cn.com.seltevo.portal.client.support.UserCredentials;

import java.util.Map;

/**
 * A portal API call: the operation's path, its parameters and the credentials sent with it.
 */
public interface Request {

	String getPath();

	Map<String, String> getParameters();

	UserCredentials getCredentials();

}
