package com.ixvatro.cycleCommon.efa.http;

import com.ixvatro.common.http.IHttpListener;

/**
 * The path request of the VVS network's data server, which VVSCyclePathsUpdater runs after the
 * elevation request. That server answers in the same form as the cycle-path server.
 */
public class NetPathRequest extends CyclePathRequest {

	public NetPathRequest(IHttpListener listener, String officialId) {
		super(listener, officialId);
	}
}
