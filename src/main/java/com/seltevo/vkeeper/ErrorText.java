package com.seltevo.vkeeper;

/**
 * One entry of an error table: a code (or match key) and its text.
 */
public class ErrorText {

	private String code;
	private String text;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
