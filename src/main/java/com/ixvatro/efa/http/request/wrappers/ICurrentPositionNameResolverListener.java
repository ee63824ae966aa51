package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

/**
 * Hears the name found for a position, or why none was found.
 */
public interface ICurrentPositionNameResolverListener {
	void onResult(Odv odv);

	void onAborted(HttpRequest request);
}
