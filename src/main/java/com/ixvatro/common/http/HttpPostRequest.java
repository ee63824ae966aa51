package com.ixvatro.common.http;

import java.io.UnsupportedEncodingException;

/**
 * A POST of a text body (sent as UTF-8) to a URL.
 */
public class HttpPostRequest extends HttpRequest {

	private final String body;

	public HttpPostRequest(String url, String body, IHttpListener listener) {
		super(listener);
		setUrl(url);
		this.body = body;
	}

	@Override
	protected String getMethod() {
		return "POST";
	}

	@Override
	protected byte[] getBody() {
		try {
			return body == null ? new byte[0] : body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
}
