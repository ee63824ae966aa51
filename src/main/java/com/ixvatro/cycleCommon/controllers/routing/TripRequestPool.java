/*
 * Turns an ordered list of stops into a chain of one-leg trip requests and merges their answers
 * into one Trip. request builds one TripRequest per consecutive stop pair and queues it, then
 * execute starts the head of the queue. The shared listener hands each response to tripsReceived.
 * That method appends the first trip's partial trips and starts the next leg, timed from that
 * trip's arrival. The callback gets the combined trip, an empty list if a leg finds nothing, or an
 * error message if a request is aborted.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TripRequestPool implements ITripRequestPool {

	private static final String LOG_TAG = "TripRequestPool";

	/**
	 * -1 means no time was set. request then starts the first leg at the current time.
	 */
	private long departureTime = -1;
	/**
	 * Queue of legs still to send. execute takes from the front, and abort, onAborted and an empty
	 * response clear it.
	 */
	private List<TripRequest> tripRequests = new ArrayList<TripRequest>();

	/**
	 * Collects the partial trips of every leg answered so far. It is replaced on each request and
	 * set to null when a leg returns no trip.
	 */
	Trip trip = null;
	TripRequest runningRequest = null;
	ITripRequestListener callback = null;

	private static final int ERROR_NO_ERROR = 0;
	private static final int ERROR_ORIGIN_EQUALS_DESTINATION = 3;
	private static final int ERROR_INVALID_ORIGIN = 1;
	private static final int ERROR_INVALID_DESTINATION = 2;

	/**
	 * One listener is shared by every queued request, so responses are handled one leg at a time
	 * in queue order.
	 */
	IHttpListener listener = new IHttpStateListener() {

		@Override
		public void onResponseReceived(HttpRequest request) {
			tripsReceived(((TripRequest)request).getTrips());
		}
		@Override
		public void onContentUpdate(HttpRequest request) {

		}
		/**
		 * 
		 * Passes a readable error to the callback, which is, if available, constructed from error
		 * information provided by the EFA server. If no such information is provided, null is passed.
		 * 
		 */
		@Override
		public void onAborted(HttpRequest request) {
			// errorMsg stays null unless the server error has both a header and a description.
			String errorMsg = null;
			int errorCode = request.getReturnCode();
			MDVHttpRequestError error = request.getError(errorCode);
			if(error.getHeader() != null && error.getDescription() != null) {
				errorMsg = error.getHeader() + "\n" + error.getDescription();
			}
			// Clearing the queue stops the remaining legs. The callback receives only the error,
			// and the partial trip is not reported.
			tripRequests.clear();
			callback.onError(errorMsg);
		}
		@Override
		public void onRetry(HttpRequest request, int retry, int totalRetries) { }
	};

	List<ViaStop> stops = new ArrayList<ViaStop>();

	public TripRequestPool(ITripRequestListener callback) {
		this.callback = callback;
	}

	public ITripRequestListener getCallback() {
		return callback;
	}

	public void setCallback(ITripRequestListener callback) {
		this.callback = callback;
	}

	@Override
	public void addStop(Odv stop, int mot, long interchangeDuration) {
		ViaStop stopMot = new ViaStop();
		stopMot.stop = stop;
		stopMot.mot = mot;
		stopMot.interchangeDuration = interchangeDuration;
		stops.add(stopMot);
	}
	
	@Override
	public void request(Map<String, String> globalOptions)
	{
		trip = new Trip();
		
		int numberOfStops = stops.size();
		// Requires at least two stops. For stops A, B and C this builds A→B and B→C. With fewer
		// than two stops the queue stays empty and execute throws on remove(0).
		int partialTrips = numberOfStops - 1;
		TripRequestCycleHelper trch = new TripRequestCycleHelper();
		int originIndex = 0;
		for(int i = 0; i < partialTrips; i++) {
			TripRequest tr = new TripRequest();
			tr.setNumberOfTrips(1);
			
			trch.clear();
			int mot = stops.get(originIndex).mot;
			trch.setPartialTripMode(mot);
			// Global options are added after setPartialTripMode, so they override its keys, but
			// only for mot 107 legs.
			if(mot == 107) {
				trch.addGlobalOptions(globalOptions);
			}
			
			Odv origin = stops.get(originIndex).stop;
			Odv dest = stops.get(originIndex + 1).stop;
			
			long interchangeDuration = stops.get(originIndex).interchangeDuration;
			
			tr.setOrigin(origin);
			tr.setDestination(dest);
			tr.setListener(listener);
			tr.setAdditionalParameters(trch.getParameters());
			// Here the calc time holds only the origin stop's interchange offset. execute adds the
			// base time, so leg B→C runs at B's arrival plus B's interchange duration.
			tr.setCalcTime(interchangeDuration, false);
			
			tripRequests.add(tr);
			originIndex++;
		}
		
		// The getters read these global values while the legs were built, so removing them now
		// keeps them from applying to a later request.
		GlobalDataManager.getInstance().removeGlobalValue("usePseudoRouting");
		GlobalDataManager.getInstance().removeGlobalValue("cycleSpeed");
		GlobalDataManager.getInstance().removeGlobalValue("useElevationData");
		
     	if(departureTime == -1) {
			execute(System.currentTimeMillis());
		}
		else {
			execute(departureTime);
		}
	}

	@Override
	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	protected void tripsReceived(List<Trip> trips) {
		
		try {
			MDVLogger.v(LOG_TAG, "----------------------------- Result of trip calculation --------------------");
			
			// Logging sits in its own try so a formatting failure cannot stop the chain to the
			// next leg.
			for(Trip trip : trips) {
				MDVLogger.v(LOG_TAG, trip.toFormattedString());
			}
			MDVLogger.v(LOG_TAG, "-----------------------------------------------------------------------------");
		}
		catch(Exception e)
		{
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
			e.printStackTrace();
		}
		
		
		// Only the first returned trip of each leg is kept.
		if(trips.size() > 0) {
			Trip tmp = trips.get(0);

			for(PartialTrip pt : tmp.getPartialTrips()) {
    			trip.addPartialTrip(pt);
    		}
			if(tripRequests.size() > 0) {
				execute(tmp.getRealtimeArrivalStamp());
			}
			else {
				executionDone();
			}
		}
		else {
			// If any leg finds no trip, the whole chain ends and the callback receives an empty
			// list.
			trip = null;
			tripRequests.clear();
			executionDone();	
		}
	}

	/**
	 * The list passed on holds at most one trip, the combined chain.
	 */
	protected void executionDone() {
		List<Trip> result = new ArrayList<Trip>();

		if(trip != null)
			result.add(trip);

		callback.onNewTripsCalculated(result);
	}


	@Override
	public void abort() {
		// The combined trip is not reset here, so a response that already arrived stays merged.
		if(runningRequest != null) {
			runningRequest.abort();
		}
		tripRequests.clear();
	}

	public int checkPreConditions() {
		return ERROR_NO_ERROR;
	}


	/**
	 * Precondition: the queue must not be empty. Each call adds departureTime to the calc time
	 * stored in request, so it must run once per request.
	 */
	private void execute(long departureTime) {

		runningRequest = tripRequests.remove(0);
		runningRequest.setCalcTime(runningRequest.getCalcTime() + departureTime, false);
		MDVLogger.d(LOG_TAG, "Firing trip request: " + runningRequest.toDescriptiveString());
		callback.onRequestStarted(departureTime, runningRequest.getOrigin(), runningRequest.getDestination());
		runningRequest.start();
	}

	@Override
	public void setIsArrival(boolean isArrival) {
		//Nothing to do
	}

	@Override
	public void clearStops() {
		stops.clear();
	}

	@Override
	public boolean isArrival() {
		return false;
	}

	/**
	 * Always returns null and never reports departureTime. isArrival is likewise fixed at false.
	 */
	@Override
	public Long getDepartureTime() {
		return null;
	}

	@Override
	public String getCurrentRequestURL() {
		return "";
	}
}
