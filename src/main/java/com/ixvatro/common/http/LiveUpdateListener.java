package com.ixvatro.common.http;

/**
 * Receives each object (a trip, a stop, ...) as soon as a response handler has read it, before
 * the whole answer is parsed.
 */
public interface LiveUpdateListener {
	void onContentUpdate(Object source, Object content);
}
