package com.ixvatro.common.http;

/**
 * Told about a request: its answer, an update while it is read, or its failure (return code
 * set). Called on the request's worker thread, never on the UI thread.
 */
public interface IHttpListener {
	void onResponseReceived(HttpRequest request);

	void onContentUpdate(HttpRequest request);

	void onAborted(HttpRequest request);
}
