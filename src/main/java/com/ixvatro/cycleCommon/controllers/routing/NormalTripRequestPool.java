/*
 * Builds and fires one trip request from stops collected through addStop, and relays the outcome
 * to an ITripRequestListener. request treats the first stored stop as origin, the last as
 * destination and the rest as vias. It then removes origin and destination from the list, so stops
 * must be re-added before a later request. The anonymous HTTP listener forwards calculated trips
 * or an error message to the callback, so a callback must be set before request runs.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.trip.TripRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single shot trip requester
 * 
 * 
 */
class NormalTripRequestPool implements ITripRequestPool {

	private static final int ERROR_INVALID_DESTINATION = 2;
	private static final int ERROR_INVALID_ORIGIN = 1;

	private static final int ERROR_NO_ERROR = 0;
	private static final int ERROR_ORIGIN_EQUALS_DESTINATION = 3;
	private static final String LOG_TAG = "NormalTripRequestPool";
	/**
	 * Created anew by each request call and null until the first one, which is why
	 * getCurrentRequestURL and abort check it.
	 */
	private TripRequest tripRequest;
	/**
	 * -1 means no time was chosen; execute then reports the current time to the callback.
	 */
	private long departureTime = -1;
	private ITripRequestListener callback = null;

	private IHttpListener listener = new IHttpStateListener() {
		
		@Override
		public void onResponseReceived(HttpRequest request) {
			if (request instanceof TripRequest) {
				TripRequest tr = (TripRequest) request;
				NormalTripRequestPool.this.callback.onNewTripsCalculated(tr
						.getTrips());
			}
		}

		@Override
		public void onContentUpdate(HttpRequest request) {
		}

		@Override
		public void onAborted(HttpRequest request) {
			// Stays null unless the error has both a header and a description, so onError may
			// receive null.
			String errorMsg = null;
			int errorCode = request.getReturnCode();
			MDVHttpRequestError error = request.getError(errorCode);
			if (error.getHeader() != null && error.getDescription() != null)
				errorMsg = error.getHeader() + "\n" + error.getDescription();
			NormalTripRequestPool.this.callback.onError(errorMsg);

		}

		@Override
		public void onRetry(HttpRequest request, int retry, int totalRetries) {
		}
	};

	private List<ViaStop> stops = new ArrayList<ViaStop>();

	public NormalTripRequestPool(ITripRequestListener callback) {
		this.callback = callback;
	}

	public ITripRequestListener getCallback() {
		return callback;
	}

	public String getCurrentRequestURL() {
		return tripRequest != null ? tripRequest.generateUrl() : "";
	}

	public void setCallback(ITripRequestListener callback) {
		this.callback = callback;
	}

	public void addStop(Odv stop, int mot, long interchangeDuration) {
		ViaStop stopMot = new ViaStop();
		stopMot.stop = stop;
		stopMot.mot = mot;
		stopMot.interchangeDuration = interchangeDuration;
		stops.add(stopMot);
	}

	/**
	 * Needs at least two stops: with none, get(0) throws, and with one, the second remove gets
	 * index -1. It also writes its flags into the caller's globalOptions map.
	 */
	public void request(Map<String, String> globalOptions) {

		TripRequestCycleHelper trch = new TripRequestCycleHelper();
		int originIndex = 0;
		tripRequest = new TripRequest();
		tripRequest.setNumberOfTrips(1);
		tripRequest.setRequiresEFASession(true);
		trch.clear();
		int originmot = stops.get(originIndex).mot;
		int mot = stops.get(stops.size() - 1).mot;
		Odv origin = stops.get(originIndex).stop;
		Odv dest = stops.get(stops.size() - 1).stop;
		
		trch.motOrigin = originmot;
		trch.setPartialTripMode(107);
		long interchangeDuration = stops.get(originIndex).interchangeDuration;
		
		// Index 0 is removed first; the list shifts, and size() - 1 still points at the
		// destination.
		stops.remove(0);
		stops.remove(stops.size() - 1);

		tripRequest.setOrigin(origin);
		tripRequest.setDestination(dest);
		tripRequest.setListener(listener);

		int i = 1;

		int lastMot = originmot;
		if (originmot == 107) {
			globalOptions.put("doNotSearchForStops_origin", "1");
		}

		// i counts vias from 1. A via is flagged only when it and the stop before it both use mot
		// 107. For example, origin 107, via1 107 and via2 105 flag via1 but not via2.
		for (ViaStop via : stops) {
			// Durations are stored in milliseconds and passed as whole minutes, so 90000 ms
			// becomes 1.
			tripRequest.addVia(via.stop, via.mot,
					(int) (via.interchangeDuration / 60000));

			if (via.mot == 107
					&& lastMot == 107) {
				globalOptions.put("doNotSearchForStops_via" + i, "1");
			}
			lastMot = via.mot;
			i++;
		}

		// Decided by the last via's mot, or by the origin's when there are no vias, never by the
		// destination's own mot.
		if (lastMot == 107)
			globalOptions.put("doNotSearchForStops_destination", "1");

		trch.addGlobalOptions(globalOptions);
		
		tripRequest.setAdditionalParameters(trch.getParameters());
		// Receives the raw field, which may still be -1; only the callback in execute gets the
		// current time in its place.
		tripRequest.setCalcTime(departureTime, false);

		GlobalDataManager.getInstance().removeGlobalValue("usePseudoRouting");
		GlobalDataManager.getInstance().removeGlobalValue("cycleSpeed");
		GlobalDataManager.getInstance().removeGlobalValue("useElevationData");

		if (departureTime == -1)
			execute(System.currentTimeMillis());
		else
			execute(departureTime);

	}

	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public void abort() {
		if (tripRequest != null)
			tripRequest.abort();
	}

	public int checkPreConditions() {
		return ERROR_NO_ERROR;
	}

	private void execute(long departureTime) {
		MDVLogger.d(NormalTripRequestPool.LOG_TAG, "Firing trip request: " + tripRequest.toDescriptiveString());
		callback.onRequestStarted(departureTime, tripRequest.getOrigin(),
				tripRequest.getDestination());
		tripRequest.start();
	}

	public void clearStops() {
		stops.clear();
	}

	@Override
	public void setIsArrival(boolean isArrival) {
		// NA

	}

	@Override
	public boolean isArrival() {
		// NA
		return false;
	}

	/**
	 * Returns null even after setDepartureTime; the stored time is read only inside request.
	 */
	@Override
	public Long getDepartureTime() {
		// NA
		return null;
	}
}
