package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.PortalContext;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.util.OkHttpClientFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a request through the chain of interceptors and then over HTTP. Each interceptor's filter
 * gets what came back from the links after it (innermost first): the response, or the exception
 * that they or the HTTP call failed with. An exception a filter throws is what the next one gets.
 */
public class RequestChainExecutor {

	private final Logger logger = LoggerFactory.getLogger(RequestChainExecutor.class);

	private final List<AbstractChainInterceptor> chain;

	public RequestChainExecutor(List<AbstractChainInterceptor> chain) {
		this.chain = chain;
	}

	public EntityEnclosingResponse execute(Request request, Context context) throws PortalException {
		return new VirtualChainExecutor(null, 0).execute(request, context);
	}

	/**
	 * The HTTP call alone: a form POST to scheme://server:port + uri + "/" + path with the scheme's
	 * header, tried again up to the retry count when it fails.
	 */
	public EntityEnclosingResponse send(Request request, Context context) throws PortalException {
		PortalContext ctx = (PortalContext) context;
		Scheme scheme = ctx.getScheme();
		FormBody.Builder form = new FormBody.Builder();
		UserCredentials credentials = request.getCredentials();
		add(form, request.getParameters());
		if (credentials != null) {
			add(form, credentials.getAttributes());
			if (credentials.getUsername() != null) {
				form.add("username", credentials.getUsername());
			}
			if (credentials.getPassword() != null) {
				form.add("password", credentials.getPassword());
			}
		}
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().post(form.build()).url(scheme.getScheme()
				+ "://" + scheme.getServer() + ":" + scheme.getPort() + scheme.getUri() + "/" + request.getPath());
		if (scheme.getHeader() != null && scheme.getVersion() != null) {
			builder.header(scheme.getHeader(), scheme.getVersion());
		}
		okhttp3.Request call = builder.build();
		IOException failure = null;
		for (int i = 0; i <= ctx.getRetry(); i++) {
			try (Response response = OkHttpClientFactory.getClient().newCall(call).execute()) {
				String body = response.body() == null ? "" : response.body().string();
				logger.debug("{} -> {} {}", request, response.code(), body);
				return new EntityEnclosingResponse(response.code(), body);
			} catch (IOException e) {
				failure = e;
				logger.warn("{} failed (try {}): {}", call.url(), i + 1, e.toString());
			}
		}
		throw new PortalException(PortalError.UNKNOWN, failure.toString(), failure);
	}

	private static void add(FormBody.Builder form, Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getValue() != null) {
				form.add(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * The rest of the chain from one position on, as the interceptor before it (owner) sees it.
	 */
	public class VirtualChainExecutor {

		private final AbstractChainInterceptor owner;
		private final int position;

		VirtualChainExecutor(AbstractChainInterceptor owner, int position) {
			this.owner = owner;
			this.position = position;
		}

		public EntityEnclosingResponse execute(Request request, Context context) throws PortalException {
			EntityEnclosingResponse response;
			try {
				if (position < chain.size()) {
					AbstractChainInterceptor next = chain.get(position);
					response = next.intercept(request, context, new VirtualChainExecutor(next, position + 1));
				} else {
					response = send(request, context);
				}
			} catch (PortalException ex) {
				if (owner != null) {
					owner.filter(context, request, null, ex);
				}
				throw ex;
			}
			if (owner != null) {
				owner.filter(context, request, response, null);
			}
			return response;
		}
	}
}
