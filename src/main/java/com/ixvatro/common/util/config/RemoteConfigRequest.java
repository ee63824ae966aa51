/*
 * Wraps an HTTP GET for a JSON configuration. start hands the URL to HttpRequest with this object
 * as the inner request's listener, and the answer is parsed into an AppConfig. The outer listener
 * then hears of either a response or an abort, in both cases with this request rather than the
 * inner one.
 */
package com.ixvatro.common.util.config;

import com.google.gson.Gson;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

/**
 * Fetches a configuration published as JSON (the fields of AppConfig) and tells the listener
 * when it has been read.
 */
public class RemoteConfigRequest extends HttpGetRequest implements IHttpListener {

	private final String url;
	private final IHttpListener listener;
	private AppConfig remoteConfig = null;

	public RemoteConfigRequest(String url, IHttpListener listener) {
		super();
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void start() {
		setActive(true);
		HttpRequest.request(url, this);
	}

	public AppConfig getRemoteConfig() {
		return remoteConfig;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		try {
			// Gson returns null for empty input, so an empty body ends as an abort; a parse error
			// is logged and leaves remoteConfig as it was.
			remoteConfig = new Gson().fromJson(request.getResponseAsString(), AppConfig.class);
		} catch (Exception e) {
			MDVLogger.e("RemoteConfig", "Remote configuration not readable", e);
		}
		// The inner return code is copied before the listener is told, so the listener can read it
		// from this request.
		setReturnCode(request.getReturnCode());
		if (listener != null) {
			if (remoteConfig != null)
				listener.onResponseReceived(this);
			else
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onAborted(this);
	}
}
