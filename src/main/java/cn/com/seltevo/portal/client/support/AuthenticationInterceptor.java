/*
 * Guards requests that declare they need authentication. Before the rest of the chain runs, it
 * asks the connector's current access state to authorize and passes that response through its own
 * filter. The filter turns portal error codes into exceptions and revokes the connector's access
 * when an error shows the access is stale or invalid. The overridden filter uses the same mapping,
 * so any caller that passes it a response or an exception gets the same handling as the
 * authorization step.
 */
package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.AccessState;
import cn.com.seltevo.portal.client.InvalidAppCredentialsException;
import cn.com.seltevo.portal.client.Managed;
import cn.com.seltevo.portal.client.PortalContext;
import cn.com.seltevo.portal.client.RemoteException;
import cn.com.seltevo.portal.pojo.ErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a chain interceptor that guards all operations with {@link Managed#requiresAuthentication()} enabled method.
 * As a chain, it authorizes these operations before they are executed.
 * And as a filter, it then processes a response and handles errors that related to authentication.
 */
public class AuthenticationInterceptor extends AbstractChainInterceptor {

	private final Logger logger = LoggerFactory.getLogger(AuthenticationInterceptor.class);

	/**
	 * Revokes access and rethrows when an exception is passed. Otherwise it runs the parent filter
	 * first, then reads an ErrorResponse from the entity and returns the response unchanged when
	 * there is none or its code maps to OK.
	 */
	private EntityEnclosingResponse interceptResponse(Context context, Request request, EntityEnclosingResponse response, PortalException ex) throws PortalException {

		PortalContext ctx = (PortalContext) context;
		DefaultConnector connector = (DefaultConnector) ctx.getConnector();

		if (ex != null) {
			connector.revokeAccess();
			throw ex;
		}

		super.filter(context, request, response, null);

		ErrorResponse error = response.getEntity().get(ErrorResponse.class);

		if (error != null) {
			PortalError err = PortalError.of(error.getError());
			if (err != PortalError.OK) {
				// The obsolete check comes first, so an error that is both obsolete and a security
				// error revokes access and becomes a SecurityException, not an
				// InvalidAppCredentialsException.
				if (err.isAccessObsolete()) {
					connector.revokeAccess();
					if (logger.isTraceEnabled()) {
						logger.trace("[AuthenticationInterceptor] access revoked.");
					}
					throw new cn.com.seltevo.portal.client.SecurityException(err, error.getDescription());
				}
				// Bad app credentials are reported without revoking access; any other access error
				// revokes it before the RemoteException is thrown.
				if (err.isAccessSecurityError()) {
					throw new InvalidAppCredentialsException(error.getDescription());
				} else {
					if (err.isAccessError()){
						connector.revokeAccess();
					}
					throw new RemoteException(err, error.getDescription());
				}
			}
		}

		return response;
	}

	@Override
	public EntityEnclosingResponse intercept(Request request, Context context, RequestChainExecutor.VirtualChainExecutor chain) throws PortalException {

		PortalContext ctx = (PortalContext) context;
		DefaultConnector connector = (DefaultConnector) ctx.getConnector();

		// Requests that are not Managed, or do not require authentication, skip authorization and
		// go straight down the chain.
		if ((request instanceof Managed) && ((Managed) request).requiresAuthentication()) {

			AccessState accessState = connector.getCurrentAccessState();
			EntityEnclosingResponse response = accessState.authorize(context, request);
			// A failed authorization throws here, so chain.execute is reached only after a
			// response with no error or an OK code.
			filter(context, request, response, null);
		}
		return chain.execute(request, context);
	}

	@Override
	public void filter(Context context, Request request, EntityEnclosingResponse response, PortalException ex)
			throws PortalException {
		interceptResponse(context, request, response, ex);
	}

}
