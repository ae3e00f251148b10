package cn.com.seltevo.portal;

/**
 * What a request runs in; the client's implementation is PortalContext.
 */
public interface Context {
}
