package cn.com.seltevo.portal.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to the version check: the newest version and its download URL.
 */
public class VersionResponse extends ErrorResponse {

	private String version;
	private String url;
	@SerializedName("up_to_date")
	private boolean upToDate;

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public boolean isUpToDate() {
		return upToDate;
	}
}
