/*
 * Makes sure session-bound operations carry a session token. When the connector holds no token, it
 * first runs a Find through the connector's current session state and checks that a token was
 * obtained; otherwise it copies the stored token into the request's credentials. Responses pass
 * through one filter that maps portal error codes to exceptions and revokes the connector's
 * session when the session is stale or authentication failed. The connector's token is shared
 * state, so once any call revokes the session, the next session-bound request starts with a Find.
 */
package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.PortalContext;
import cn.com.seltevo.portal.client.RemoteException;
import cn.com.seltevo.portal.client.SessionNotFoundException;
import cn.com.seltevo.portal.client.SessionState;
import cn.com.seltevo.portal.ops.AbstractRequest;
import cn.com.seltevo.portal.ops.Find;
import cn.com.seltevo.portal.pojo.ErrorResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a chain interceptor that guards all operations whose operation's {@code requiresSession()} method returns
 * true.
 * As a chain in its position before all controlled operations, it finds the session with the connector when no
 * session token is known, otherwise it attaches the known session token to the request.
 * As a filter, it processes the error of response that related to session.
 */
public class AuthorizationInterceptor extends AbstractChainInterceptor {

	private final Logger logger = LoggerFactory.getLogger(AuthorizationInterceptor.class);

	/**
	 * Works like the authentication filter but acts on the session: a passed exception revokes the
	 * session and is rethrown, while a missing ErrorResponse or an OK code returns the response
	 * unchanged.
	 */
	private EntityEnclosingResponse interceptResponse(Context context, Request request, EntityEnclosingResponse response, PortalException ex) throws PortalException {

		PortalContext ctx = (PortalContext) context;
		DefaultConnector connector = (DefaultConnector) ctx.getConnector();

		if (ex != null) {
			connector.revokeSession();
			throw ex;
		}

		super.filter(context, request, response, null);
		

		ErrorResponse error = response.getEntity().get(ErrorResponse.class);

		if (error != null) {
			
			PortalError err = PortalError.of(error.getError());
			if (err != PortalError.OK) {
				// Obsolete sessions are checked before session security errors; both end in a
				// SecurityException, but only the obsolete case revokes the session.
				if (err.isSessionObsolete()) {
					connector.revokeSession();
					if (logger.isTraceEnabled()) {
						logger.trace("[Authorization Interceptor] session revoked.");
					}
					throw new cn.com.seltevo.portal.client.SecurityException(err, error.getDescription());
				}
				if (err.isSessionSecurityError()) {
					throw new cn.com.seltevo.portal.client.SecurityException(err, error.getDescription());
				} else {
					// Authentication errors also revoke the session before the RemoteException, so
					// the next session-bound request starts with a new Find.
					if (err.isAuthenticationError()){
						connector.revokeSession();
					}
					throw new RemoteException(err, error.getDescription());
				}
			}
		}

		return response;
	}

	@Override
	public void filter(Context context, Request request, EntityEnclosingResponse response, PortalException ex)
			throws PortalException {
		interceptResponse(context, request, response, ex);
	}

	@Override
	public EntityEnclosingResponse intercept(Request request, Context context, RequestChainExecutor.VirtualChainExecutor chain) throws PortalException {

		PortalContext ctx = (PortalContext) context;
		DefaultConnector connector = (DefaultConnector) ctx.getConnector();

		// Every request reaching this interceptor is cast to AbstractRequest to read its
		// operation; any other Request type fails here with a ClassCastException.
		AbstractRequest ar = (AbstractRequest) request;

		// StringUtils.isEmpty treats both null and an empty string as no token.
		boolean requiresFind = StringUtils.isEmpty(connector.getSessionToken());

		if (ar.getOperation().requiresSession()) {
			if (requiresFind) {
				if (logger.isTraceEnabled()) {
					logger.trace("Injecting Action.FIND");
				}
				SystemInformation info = ctx.getSystemInformation();
				// The Find carries the IP and MAC from the context's SystemInformation plus the
				// connector's session context, and reuses the caller's credentials.
				Find find = ctx.getClient().createFind(info.getIp(),  info.getMac() , connector.getSessionContext());
				SessionState sessionState = connector.getCurrentSessionState();
				find.setCredentials(request.getCredentials());
				EntityEnclosingResponse response = sessionState.find(connector, context, find);
				
				
				interceptResponse(context, request, response, null);
				
				// The Find response can pass the filter without an error while the connector still
				// holds no token; that case becomes a SessionNotFoundException instead of
				// continuing without a session.
				if (StringUtils.isEmpty(connector.getSessionToken())){
					throw new SessionNotFoundException();
				}
				
				
			} else {
				request.getCredentials().setAttribute("session_token",
						connector.getSessionToken());
			}
		}

		return chain.execute(request, context);
	}

}
