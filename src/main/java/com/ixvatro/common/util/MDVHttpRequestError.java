package com.ixvatro.common.util;

/**
 * A failed request told to the user: a short header and a longer description.
 */
public class MDVHttpRequestError {
	private final int code;
	private final String header;
	private final String description;

	public MDVHttpRequestError(int code, String header, String description) {
		this.code = code;
		this.header = header;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getHeader() {
		return header;
	}

	public String getDescription() {
		return description;
	}
}
