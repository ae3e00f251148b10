package cn.com.seltevo.portal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * An HTTP response of the portal API: its status and its body, read as JSON into a pojo.
 */
public class EntityEnclosingResponse {

	private static final Gson GSON = new Gson();

	private final int status;
	private final Entity entity;

	public EntityEnclosingResponse(int status, String body) {
		this.status = status;
		this.entity = new Entity(body);
	}

	public int getStatus() {
		return status;
	}

	public boolean isSuccessful() {
		return status >= 200 && status < 300;
	}

	public Entity getEntity() {
		return entity;
	}

	public static class Entity {

		private final String body;

		Entity(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}

		/**
		 * The body as the given pojo; null when the body is empty or no JSON.
		 */
		public <T> T get(Class<T> type) {
			try {
				return GSON.fromJson(body, type);
			} catch (JsonParseException e) {
				return null;
			}
		}
	}
}
