package com.ixvatro.common.http;

/**
 * An IHttpListener that does nothing; subclasses override what they need.
 */
public abstract class HttpListenerHelper implements IHttpListener {
	@Override
	public void onResponseReceived(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
	}
}
