package com.ixvatro.common.http;

/**
 * A listener that is also told when a failed attempt is repeated.
 */
public interface IHttpStateListener extends IHttpListener {
	/**
	 * @param retry the number of the attempt about to start (1 for the first repetition)
	 * @param totalRetries how many repetitions are allowed
	 */
	void onRetry(HttpRequest request, int retry, int totalRetries);
}
