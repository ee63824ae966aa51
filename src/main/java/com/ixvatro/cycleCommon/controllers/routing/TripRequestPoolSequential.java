/*
 * Sends one full-route trip request per configured batch, one after another, and gathers all
 * answers into a single result list. request reads the batch list from AppConfig and skips batches
 * named by a stored state preference. It builds each batch's parameters from its DYNAMIC,
 * PUBLIC_TRANSPORT or VIA rule, queues the requests and starts the first. The listener tags each
 * returned trip with its request's tag, filters unwanted and duplicate trips, and passes the rest
 * to tripsReceived. That method adds them to result and starts the next queued request. The
 * callback receives result once the queue is empty.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TripRequestPoolSequential implements ITripRequestPool {

	private boolean isArrival;

	/**
	 * The request currently in flight, kept so that abort can stop it.
	 */
	private TripRequest runningRequest = null;
	
	List<TripRequest> requests = new ArrayList<TripRequest>();
	/**
	 * Accumulates the trips from all batches. The same list object goes to the callback, so a
	 * later clearResult or abort also empties the list the callback holds.
	 */
	List<Trip> result = new ArrayList<Trip>();
	List<ViaStop> stops = new ArrayList<ViaStop>();
	
	/**
	 * -1 means no time was set. request then reports DateTimeHelper.now() as the start time.
	 */
	private long departureTimestamp = -1;
	
	IHttpListener listener = new IHttpStateListener() {

		@Override
		public void onResponseReceived(HttpRequest request) {
			
			List<Trip> trips = ((TripRequest)request).getTrips();
			Iterator<Trip> iter = trips.iterator();
			
			//Remove duplicates
			Trip prev = null;
			while(iter.hasNext()) {
				Trip t = iter.next();
				// Every trip takes the tag of the request that produced it, such as the cycle path
				// type or PUBLIC_TRANSPORT.
				t.setTag(request.getTag());
				
				//If a public transport request was resolved to a single cycling trip, skip this trip
				if(request.getTag().equals("PUBLIC_TRANSPORT") 
					&& t.getPartialTripCount() == 1 
					&& t.getPartialTrip(0).getMot() == 107
						) {
					iter.remove();
					continue;
				}
				
				// trips.size() is read on each pass. If earlier trips were removed in this loop, a
				// response that started with several trips can send its later ones into this
				// branch.
				if(trips.size() == 1) {
					Iterator<Trip> inner = result.iterator();
					while(inner.hasNext()) {
						Trip trip = inner.next();
						// A lone trip equal to one already collected from an earlier batch is
						// dropped.
						if(trip.equals(t)) {
							iter.remove();
							break;
						}
					}
					
					Iterator<PartialTrip> _pt = t.getPartialTrips().iterator();
					while(_pt.hasNext()) {
						PartialTrip pt = _pt.next();
						// If the lone trip uses any mot other than 107, the list's first trip is
						// retagged PUBLIC_TRANSPORT. The size check covers the case where the lone
						// trip was just removed.
						if(pt.getMot() != 107 && trips.size() > 0) {
							trips.get(0).setTag("PUBLIC_TRANSPORT");
							break;
						}
					}
				}
				else {
					// Only neighbouring duplicates are caught, because prev holds the trip just
					// before this one, whether or not that trip was removed.
					if(request.getTag().equals("PUBLIC_TRANSPORT") && t.equals(prev)) {
						iter.remove();
					}
					prev = t;
				}
			}
			tripsReceived(trips);
		}
		@Override
		public void onContentUpdate(HttpRequest request) {
		}
		@Override
		public void onAborted(HttpRequest request) {
			
			String errorMsg = null;
			int errorCode = request.getReturnCode();
			MDVHttpRequestError error = request.getError(errorCode);
			if(error.getHeader() != null && error.getDescription() != null) {
				errorMsg = error.getHeader() + "\n" + error.getDescription();
			}
			requests.clear();
			callback.onError(errorMsg);
		}
		@Override
		public void onRetry(HttpRequest request, int retry, int totalRetries) {
		}
	};
	private ITripRequestListener callback;

	public TripRequestPoolSequential(ITripRequestListener callback) {
		this.callback = callback;
	}


	@Override
	public void abort() {
		if(runningRequest != null) {
			runningRequest.abort();
		}
		requests.clear();
		result.clear();
	}


	@Override
	public void request(Map<String, String> options) {

		callback.onTripCalculationStarted();
		// Results from an earlier run are dropped before the new batches are queued.
		clearResult();
		
		int numberOfTrips = -1;

		int i = -1;
		// Visits batch indexes 0 to length - 1. The exclusion state is read again on every pass.
		while(i < AppConfig.getInstance().TripRequestPoolBatches.length - 1) {
			i++;
			//Skip the batches, which have already been processed.
			String excludedBatches = ProfileManager.getInstance().getStatePreference("TripRequestPool.ExcludedBatch", "");
			// Unset counts as "", which skips batch 2; "2" skips batches 0 and 1. Any other value
			// skips batch 2 and the batch with that index, so "1" with three batches runs only
			// batch 0.
			if(excludedBatches != null) {
				if(excludedBatches.equals("")) {
					if(i == 2) {
						continue;
					}
				}
				else if(excludedBatches.equals("2")) {
					if(i == 0 || i ==1) {
						continue;
					}
				}
				else {
					if(i == 2 || excludedBatches.equals(String.valueOf(i))) {
						continue;
					}
				}
			}
			
			String params = AppConfig.getInstance().TripRequestPoolBatches[i].AdditionalParameters;
			TripRequest tr = new TripRequest();
			tr.setRequiresEFASession(true);
			// Every batch covers the whole route: the first stop is the origin, the last stop is
			// the destination and the stops between them are vias. At least one stop is required,
			// or get(0) throws.
			tr.setOrigin(stops.get(0).stop);
			for(int j = 1; j < stops.size() -1; j++) {
				// Interchange durations are kept in milliseconds and passed as whole minutes, so
				// 150000 ms becomes 2.
				tr.addVia(stops.get(j).stop, stops.get(j).mot, (int)(stops.get(j).interchangeDuration / 60000));
			}
			tr.setDestination(stops.get(stops.size() -1).stop);
			tr.setListener(listener);
			tr.setCalcTime(departureTimestamp, isArrival);

			// For DYNAMIC batches the parameters and the tag come from the cyclePathType state
			// preference, or from the configured default if that preference is unset.
			if(params.startsWith("DYNAMIC")) {
				String s = params.split(",")[1];
				String type = ProfileManager.getInstance().getStatePreference("cyclePathType");
				if(type == null) {
					type = AppConfig.getInstance().TripRequestPool_DefaultCyclePathType;
				}

				// Builds params from the stored preferences named in the CUSTOM_ROUTE keys: true
				// becomes "1", false keys are left out, and other values go in as text. They follow
				// the type's parameters, so they win over its defaults of the same name.
				if(type.equalsIgnoreCase("CUSTOM_ROUTE")) {
					params = "";
					String keys = AppConfig.getInstance().TripRequestPoolCyclePathTypes.get("CUSTOM_ROUTE").Keys;
					String[] k = keys.split(",");
					Map<String, ?> prefs = ProfileManager.getInstance().getPrefs().getAll();
					for(String s1 : k) {
						if(prefs.containsKey(s1)) {
							Object o = prefs.get(s1);
							String valueString = String.valueOf(o);
							if(valueString.equals("true")) {
								valueString ="1";
							}
							if(valueString.equals("false")) {
								continue;
							}

							if(params.equals("")) {
								params = s1 + "=" + valueString ;
								continue;
							}
							params = params + "&" + s1 + "=" + valueString;
						}
					}
					params = AppConfig.getInstance().TripRequestPoolCyclePathTypes.get(type).AdditionalParameters + "&" + params;
				}
				else {
					params = AppConfig.getInstance().TripRequestPoolCyclePathTypes.get(type).AdditionalParameters;	
				}
				
				tr.setTag(type);
			}
			else if(params.startsWith("PUBLIC_TRANSPORT")) {

				String[] exParamsArray = null;

				// The batch's own parameter text is replaced with the PUBLIC_TRANSPORT type's
				// parameters.
				params = AppConfig.getInstance().TripRequestPoolCyclePathTypes.get("PUBLIC_TRANSPORT").AdditionalParameters;
				String excludedParams = AppConfig.getInstance().TripRequestPoolCyclePathTypes.get("PUBLIC_TRANSPORT").ExcludedParameters;
				if(excludedParams != null) {
					exParamsArray = excludedParams.split(",");
				}
				// The request's parameter map is passed on with the excluded names. Whatever it
				// holds when it is copied below is overridden by batch parameters of the same
				// name.
				ProfileManager.getInstance().addTripParameter(tr.getAdditionalParameters(), exParamsArray);

				tr.setTag("PUBLIC_TRANSPORT");
			}
			else if(params.startsWith("VIA")) {
				// VIA batches use fixed VIA parameters but take the user's cycle path type as
				// their tag.
				params = AppConfig.getInstance().TripRequestPoolCyclePathTypes.get("VIA").AdditionalParameters;
				tr.setTag(ProfileManager.getInstance().getStatePreference("cyclePathType", AppConfig.getInstance().TripRequestPool_DefaultCyclePathType));
			}

				// A leading "&" would give an empty first part.
				if(params.startsWith("&")) {
					params = params.substring(1, params.length());
				}
				
				// This is a plain text replacement, so only the exact substrings "mot_origin=107"
				// and "adoptOrigMOT=107" change.
				if(options.size() > 0 && "102".equals(options.get("MOT_ORIGIN"))) {
					params = params.replace("mot_origin=107", "mot_origin=102");
					params = params.replace("adoptOrigMOT=107", "adoptOrigMOT=102");
				}
				
				//Merge the batch parameters into the request's existing additional parameters
				LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>(tr.getAdditionalParameters());
				// Same-named batch parameters overwrite the existing values, while the existing
				// keys keep their place first in the order.
				temp.putAll(parametersFromString(params));
				tr.setAdditionalParameters(temp);
				
				requests.add(tr);
				
				// A batch value of -1 keeps whatever trip count the request already had.
				numberOfTrips = AppConfig.getInstance().TripRequestPoolBatches[i].numberOfTrips;
				if(numberOfTrips == -1) {
					numberOfTrips = tr.getNumberOfTrips();
				}
				tr.setNumberOfTrips(numberOfTrips);
		}
			
		//Save the trip type which should not be requested the next run...
		String excludedBatches = ProfileManager.getInstance().getMyPreferences().getString("TripType", "");
		// This is written after the loop, so it affects only the next call to request, not the
		// batches just built.
		ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", excludedBatches);

		if(requests.size() > 0) {
			runningRequest = requests.remove(0);
			runningRequest.start();
			callback.onRequestStarted(runningRequest.getCalcTime() == -1 ? DateTimeHelper.now() : runningRequest.getCalcTime(), runningRequest.getOrigin(), runningRequest.getDestination());
		}
		else {
			// If every batch was skipped, the callback gets the emptied result at once.
			callback.onNewTripsCalculated(result);
		}
	}

	@Override
	public void setDepartureTime(long timestamp) {
		departureTimestamp = timestamp;
	}

	@Override
	public void setIsArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}

	protected void tripsReceived(List<Trip> trips) {
		// Trips are appended in batch order. Every response leads either to the next request or to
		// the final callback.
		result.addAll(trips);
		if(requests.size() > 0 ) {
			runningRequest = requests.remove(0);
			runningRequest.start();
		}
		else {
			callback.onNewTripsCalculated(result);
		}
	}

	@Override
	public void clearStops() {
		stops.clear();
	}

	public void clearResult() {
		result.clear();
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
	public boolean isArrival() {
		return isArrival;
	}


	@Override
	public Long getDepartureTime() {
		// Returns -1 when no time was set.
		return departureTimestamp;
	}

	/**
	 * Each &-separated part is key=value; empty parts are skipped and a part with no text after
	 * "=" gets an empty value. Text after a second "=" is dropped, later duplicates
	 * overwrite earlier ones, and insertion order is kept.
	 */
	protected HashMap<String, String> parametersFromString(String params) {
		LinkedHashMap<String, String> retVal = new LinkedHashMap<String, String>();

		String[] parts = params.split("&");

		for(String s : parts) {
			if(s.length() == 0) {
				continue;
			}
			String[] keyValue = s.split("=");
			// For example, "a=1&&b=" gives a→"1" and b→"".
			retVal.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		
		return retVal;
	}

	@Override
	public String getCurrentRequestURL() {
		return "";
	}
}
