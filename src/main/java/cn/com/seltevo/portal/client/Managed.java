package cn.com.seltevo.portal.client;

/**
 * A request that the AuthenticationInterceptor guards when it requires the app's access.
 */
public interface Managed {

	boolean requiresAuthentication();

}
