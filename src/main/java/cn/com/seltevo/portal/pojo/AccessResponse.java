package cn.com.seltevo.portal.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to the access operation.
 */
public class AccessResponse extends ErrorResponse {

	@SerializedName("access_token")
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}
}
