package com.ixvatro.common.http;

/**
 * A GET request of the URL that generateUrl() gives.
 */
public class HttpGetRequest extends HttpRequest {

	public HttpGetRequest() {
		super(null);
	}

	public HttpGetRequest(IHttpListener listener) {
		super(listener);
	}

	HttpGetRequest(String url, IHttpListener listener) {
		super(listener);
		setUrl(url);
	}
}
