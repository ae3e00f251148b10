package cn.com.seltevo.portal.pojo;

/**
 * The error part that every response of the portal API carries; error 0 is OK.
 */
public class ErrorResponse {

	private int error;
	private String description;

	public int getError() {
		return error;
	}

	public String getDescription() {
		return description;
	}
}
