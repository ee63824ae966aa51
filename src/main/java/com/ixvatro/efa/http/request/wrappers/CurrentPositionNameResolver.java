package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

/**
 * Names a position (e.g. the current one) by the nearest place the stop finder knows: the
 * listener gets a copy of the position with that place's name, place and id (unchanged when none
 * is near), or the failed request.
 */
public class CurrentPositionNameResolver implements IHttpListener {

	private final ICurrentPositionNameResolverListener listener;
	private Odv position;
	private StopFinderRequest currentRequest;

	public CurrentPositionNameResolver(ICurrentPositionNameResolverListener listener) {
		this.listener = listener;
	}

	public void resolveName(Odv position) {
		this.position = position;
		currentRequest = new StopFinderRequest(position.getCoordX(), position.getCoordY(), position.getMapName(), this);
		currentRequest.start();
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request != currentRequest) {
			return;
		}
		StopFinderRequest sfr = (StopFinderRequest) request;
		Odv named = position.copy();
		if (!sfr.getPossibleMatches().isEmpty()) {
			Odv found = sfr.getPossibleMatches().get(0);
			named.setName(found.getName());
			named.setPlaceName(found.getPlaceName());
			named.setID(found.getID());
		}
		listener.onResult(named);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		listener.onAborted(request);
	}
}
