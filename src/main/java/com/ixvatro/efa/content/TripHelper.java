package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class can be inherited, used or instantiated for triggering the
 * search for trips (by using the NAV requests internally) and returns the
 * results asynchronously. No knowledge of the NAV requests is necessary.<br/>
 * <br/>
 * Do not forget to set the configuration in the app config or by setting
 * the {@link #setEfaConfig(EfaConfig)}! Otherwise the support of realtime
 * information and the correct base url may not be correct!
 */
public class TripHelper implements IHttpListener, LiveUpdateListener {

	/* configuration */
	private EfaConfig efaConfig = null;

	/* current state */
	private boolean isRequestRunning = false;
	/**
	 * Criteria of the last search, reused by the follow-up requests and stored with the cached
	 * result.
	 */
	private boolean lastIsArrival = false;
	private TripListenerListener listener = null;
	private TripRequest tripRequest = null;
	/**
	 * Trips collected for the current search. The list is cleared by every new search except
	 * earlier and later trips, and it is sorted when the response arrives.
	 */
	private final ArrayList<Trip> trips = new ArrayList<>();
	/** The last request for earlier or later trips, whose response is not cached. */
	private TripRequest followUpRequest;
	private Odv lastOrigin;
	private Odv lastDestination;
	private long lastTimestamp;

	/** Any mode or null if no different mode is used */
	private String settingsAlternativesMode = null;

	/**
	 * Replaced on every start. Cancelled by the first trip, a response or an abort.
	 */
	private Timer timeoutTimer;

	private static final String LAST_TRIP_RESULTS_PREF_NAME = "TripRequest.LastResults";
	private final SharedPreferences lastTripResults;

	/**
	 * Creates a new instance of the TripHelper with a listener.<br/>
	 * Do not forget to set the configuration in the app config or by setting
	 * the {@link #setEfaConfig(EfaConfig)} immediately after the instantiation.
	 * Otherwise the support of realtime information and the correct base url
	 * may not be correct!
	 * @param efaConfig Presets the only used EFA config (except one is given
	 * manually for one of the request functions like
	 * {@link #requestTrips(Odv, Odv, long, boolean, String[])}). If not needed it
	 * may be skipped by calling the non efa config method ;)
	 * @param tlistener The listener for the trip results
	 */
	public TripHelper(Context context, EfaConfig efaConfig, TripListenerListener tlistener) {

		this.efaConfig = efaConfig;
		this.listener = tlistener;
		lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * Creates a new instance of the TripHelper.<br/>
	 * Do not forget to set the configuration in the app config or by setting
	 * the {@link #setEfaConfig(EfaConfig)} immediately after the instantiation.
	 * Otherwise the support of realtime information and the correct base url
	 * may not be correct!
	 */
	public TripHelper(Context context, TripListenerListener tlistener) {
		// efaConfig stays null, so each request uses the config of the EFA key that is active when
		// it is made.
		this.listener = tlistener;
		lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Gets the information if one of the following mobility options is set in the
	 * last request:<br/>
	 * noSolidStairs = no stairs<br/>
	 * noEscalators = no escalators<br/>
	 * noElevators = no elevators<br/>
	 * wheelchair = wheelchair accessible<br/>
	 * @return true,if at least one of the mentioned mobility options is set to
	 * true.
	 */
	public boolean areMobilityOptionsEnabled() {

		HashMap<String, String> params = tripRequest.getAdditionalParameters();
		Iterator<String> keys = params.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();
			String value = params.get(key);

			// Only the exact string "true" counts. tripRequest must not be null.
			if ((key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair")) && value.equals("true")) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Gets the information if at least one vehicle type is excluded in the
	 * last request.
	 * @return true,if at least one vehicle type is excluded in the
	 * last request.
	 */
	public boolean areMOTsExcluded() {

		HashMap<String, String> params = tripRequest.getAdditionalParameters();
		Iterator<String> keys = params.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();

			// Any exclMOT_ key counts, whatever its value.
			if (key.startsWith("exclMOT_")) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Fakes a response and returns it in the trip response listener.<br/>
	 * The XML encoding of the active EFA config is used for the given string.
	 * @param tripResponse The mocked xml response string.
	 */
	public void fakeTripRequest(String tripResponse) {

		TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
		trh.setLiveListener(this);

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// Uses the active EFA key's XML encoding even if a config was set on this helper. An
		// unsupported encoding falls back to the platform default charset.
		String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
		byte[] b;
		try {
			b = tripResponse.getBytes(encoding);
		}
		catch (Exception e) {
			b = tripResponse.getBytes();
		}
		HttpRequest.parseXmlResponse(b, trh);

		if (listener != null) {
			// Code 0 is reported whether or not the response yielded any trips.
			listener.onTripRequestFinished(0);
		}
	}
	/**
	 * Gets the current base url, which includes the correct efa host.
	 * @return The current base url
	 */
	protected String getCurrentBaseUrl() {

		// A config set on this helper takes precedence over the active EFA key's config.
		EfaConfig efaConfig = this.efaConfig;
		if (efaConfig == null) {
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
		}

		String baseUrl = efaConfig.TripRequest_BaseUrl;

		/* If there is no trip base url defined the default base url will be used as fallback. */
		if (baseUrl == null) {
			baseUrl = efaConfig.BaseUrl;
		}
		return baseUrl;
	}
	/**
	 * Gets the map of parameters from the given request string.
	 * @param requestURL The request string with base url and parameters
	 * @return The map of parameter=value pairs.
	 */
	public Map<String, String> getParametersFromURLString(String requestURL) {

		// Expects "base?k=v&k=v", so "x?a=1&b=2" gives {a=1, b=2}. Without "?", or with a pair
		// lacking "=", an index exception is thrown. A value containing "=" keeps only the part
		// before its second "=". A repeated key keeps the last value.
		String[] url = requestURL.split("\\?");
		String[] splittedParams = url[1].split("\\&");

		final Map<String, String> parameters = new HashMap<String, String>();

		for (String param : splittedParams) {

			String[] keyValuePair = param.split("=");
			parameters.put(keyValuePair[0], keyValuePair[1]);
		}
		return parameters;
	}
	/**
	 * Gets the efa config, which is used for getting one of well known options like
	 * usage of realtime, urls, etc.
	 * @return The efa config, which is used for getting one of well known options
	 * like usage of realtime, urls, etc.
	 */
	public EfaConfig getEfaConfig() {
		return efaConfig;
	}
	/**
	 * Gets the last server contact of the current or last trip request.
	 * @return The timestamp of the last server contact from the
	 * current or last nav request.
	 */
	public long getLastServerContact() {
		return tripRequest.getLastServerContact();
	}
	/**
	 * Gets the last trip requests parameters. If there was no request sent an empty string is returned.
	 * @return The parameter part of the last request url, starting with "?"
	 */
	public String getLastTripParameters() {
		String s = "";
		if (tripRequest != null) {
			String url = tripRequest.generateUrl();
			// Throws if the generated url contains no "?".
			s = url.substring(url.indexOf("?"));
		}
		return s;
	}
	/**
	 * Gets the timestamp of the last trip result for the given origin/destination.
	 * @param origin The origin, which is used for an old trip request
	 * @param destination The destination, which is used for an old trip request
	 * @return The timestamp in milliseconds or -1 (if there was no result saved)
	 */
	public long getLastTripResultStamp(Odv origin, Odv destination) {

		// -1 stands for no stored result; any exception also yields -1.
		long stamp = -1;
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

		try {
			final String key = origin.getParameterString("origin", encoding) + ";" +
					destination.getParameterString("destination", encoding);

			// A missing key yields "", which splits into one column, so -1 is returned. A response
			// that itself contains "####" gives more than two columns and also returns -1.
			String[] cols = lastTripResults.getString(key, "").split("####");

			if (cols.length == 2) {
				stamp = Long.parseLong(cols[0]);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return stamp;
	}
	/**
	 * Gets the currently used trip listener.
	 * @return the listener
	 */
	public TripListenerListener getListener() {
		return listener;
	}
	/**
	 * Gets the current mode of tries with different alternatives settings or
	 * null if no different mode is used. In that case a normal request with
	 * the settings from the profile manager is sent.
	 * @return The current mode
	 */
	public String getSettingsAlternativesMode() {
		return settingsAlternativesMode;
	}
	/**
	 * Gets the information if there can delivered a last trip result.
	 * @param origin The origin to check
	 * @param destination The destination to check
	 * @return true, if there is a previously stored result
	 */
	public boolean isLastResultStored(Odv origin, Odv destination) {

		boolean result = false;
		// A null origin or destination yields false.
		if(origin != null && destination != null) {

			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

			final String key = origin.getParameterString("origin", encoding) + ";" +
					destination.getParameterString("destination", encoding);

			result = lastTripResults.contains(key);
		}
		return result;
	}
	/**
	 * Gets the information whether the trip request is currently running (true) or completed (false).
	 * @return the information whether the trip request is currently running (true) or completed
	 */
	public boolean isRequestRunning() {
		return isRequestRunning;
	}
	/**
	 * Gets true if the <i>trITMOTvalue100</i> was set to a value smaller than 60 ("((name is "trITMOTvalue100") and (value < "60")"),
	 * when using the last executed trip request. In all other cases false is returned.
	 * This is a helper method when using more then only one trip request, using different parameters, for example if its desired to
	 * avoid long walks. The result will then tell whether there was a short walk distance set, which assists others objects in
	 * deciding, whether its necessary to start another trip request with a longer walk - or not.
	 * @return true, if short walk duration is set, else false
	 */
	public boolean isShortWalkDurationSet() {
		HashMap<String, String> additionalParameters = tripRequest.getAdditionalParameters();
		try {
			// A missing or non-numeric value makes parseInt throw, which counts as false.
			// tripRequest must not be null.
			String duration = additionalParameters.get("trITMOTvalue100");
			if (Integer.parseInt(duration) < 60) {
				return true;
			}
		}
		catch(Exception e){}
		return false;
	}
	/**
	 * Loads the last trip results and restores them in the app.<br/>
	 * If there was no result for the given origin/destination nothing is
	 * restored.
	 * @param origin The origin, which is used for an old trip request
	 * @param destination The destination, which is used for an old trip request
	 */
	public void loadLastTripResults(final Odv origin, final Odv destination) {

		// Runs on a new thread, so the field updates and the listener callbacks below happen off
		// the caller's thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				String efaKey = ProfileManager.getInstance().getActiveEfaKey();
				String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

				try {
					final String key = origin.getParameterString("origin", encoding) + ";" +
							destination.getParameterString("destination", encoding);

					// If nothing is stored, parsing cols[0] throws and the listener receives -4.
					String[] cols = lastTripResults.getString(key, "").split("####");

					// The last criteria and tripRequest are replaced so that the follow-up
					// requests work on the restored result. The time comes from the cache, and
					// arrival mode is always off.
					lastOrigin = origin;
					lastDestination = destination;
					lastTimestamp = Long.parseLong(cols[0]);
					lastIsArrival = false;
					trips.clear();
					tripRequest = new TripRequest(origin, destination, TripHelper.this);

					TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
					trh.setLiveListener(TripHelper.this);

					String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
					byte[] b;
					try {
						b = cols[1].getBytes(xmlEncoding);
					}
					catch (Exception e) {
						b = cols[1].getBytes();
					}
					HttpRequest.parseXmlResponse(b, trh);

					if (listener != null) {
						listener.onTripRequestFinished(0);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();

					if (listener != null) {
						listener.onTripError(-4);
					}
				}
			}
		});
		t.start();
	}

	@Override
	public void onAborted(HttpRequest request) {
		if (request == tripRequest && listener!= null) {
			isRequestRunning = false;

			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			listener.onTripError(request.getReturnCode());
		}
	}
	@Override
	public void onContentUpdate(HttpRequest request) {}
	@Override
	public void onContentUpdate(Object source, Object newContent) {

		// Trips from an aborted or replaced request are dropped because the source must be the
		// current tripRequest. Without a listener, trips are not collected at all.
		if (newContent instanceof Trip) {
			if (source == tripRequest) {

				// The timeout covers only the wait for the first trip.
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}

				if(listener != null) {

					Trip trip = (Trip)newContent;
					trips.add(trip);
					listener.onNewTrip(trip);
				}
			}
		}
	}
	@Override
	public void onResponseReceived(HttpRequest request) {

		if (request == tripRequest && listener!= null) {
			isRequestRunning = false;

			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}

			// Fallback chain. It runs only while a mode is set and the last try found no trips.
			// WalkDuration moves on to MOTs if any exclMOT_ parameter is set, and otherwise to
			// MobilityRestrictions if a mobility option is on. MOTs moves on to
			// MobilityRestrictions. Each step returns early, so onTripRequestFinished fires only
			// once the chain stops or a try yields trips.
			if (settingsAlternativesMode != null && trips.size() == 0) {
				if (settingsAlternativesMode.equals("WalkDuration")) {
					if (areMOTsExcluded()) {
						settingsAlternativesMode = "MOTs";
						requestTripWithAllMOTs();
						return;
					}
					else if(areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
				else if (settingsAlternativesMode.equals("MOTs")) {
					if(areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
			}

			// Sorted ascending by realtime departure. requestLaterTrips reads the last element and
			// requestEarlierTrips the first, so both depend on this order.
			Collections.sort(trips, new Comparator<Trip>() {

				 @Override
				 public int compare(Trip t1, Trip t2) {
					 return (int)(t1.getRealtimeDepartureStamp() - t2.getRealtimeDepartureStamp());
				 }
			});

			listener.onTripRequestFinished(0);

			if (trips != null && trips.size() > 0 && request != followUpRequest) {
				updateLastTripResults(lastOrigin, lastDestination, request);
			}
		}
	}
	/**
	 * Remove unused data in history of trip request results.<br/>
	 * Means that trip request results for such connection will be deleted, which are currently neither
	 * in favorite trips nor last trips.
	 */
	protected void removeUnusedLastTripResults() {

		// Keys are compared with the origin and destination parameter strings of the profile's
		// last and favorite trips. Entries that match neither are deleted.
		Object[] keys = lastTripResults.getAll().keySet().toArray();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

		for(int i = 0;i < keys.length; i++) {
			String key = (String)keys[i];
			String[] cols = key.split(";");
			String originParams = cols[0];
			String destParams = cols[1];

			boolean isStillUsed = false;

			ArrayList<Connection> conns = ProfileManager.getInstance().getLastTrips();
			for (Iterator<Connection> connIterator = conns.iterator();connIterator.hasNext();) {
				Connection con = connIterator.next();

				String o = con.getOrigin().getParameterString("origin", encoding);
				String d = con.getDestination().getParameterString("destination", encoding);

				if(o.equals(originParams) && d.equals(destParams)) {
					isStillUsed = true;
					break;
				}
			}

			if (!isStillUsed) {

				ArrayList<FavoriteConnection> favCons = ProfileManager.getInstance().getFavoriteTrips();
				for (Iterator<FavoriteConnection> favIterator = favCons.iterator();favIterator.hasNext();) {
					FavoriteConnection fcon = favIterator.next();

					String o = fcon.getOrigin().getParameterString("origin", encoding);
					String d = fcon.getDestination().getParameterString("destination", encoding);

					if(o.equals(originParams) && d.equals(destParams)) {
						isStillUsed = true;
						break;
					}
				}
			}

			if (!isStillUsed) {
				lastTripResults.edit().remove(key).commit();
			}
		}
	}
	/**
	 * Tries to calculate earlier trips starting since the last result.<br/>
	 * Used configuration might be the last or a manually set one.
	 * @param count Not used; two trips are requested
	 */
	public void requestEarlierTrips(int count) {

		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		// Nothing is requested when the last search found no trips. Unlike requestTrips, this
		// neither clears trips nor sets the running flag or the timeout. The two new trips are
		// appended and then re-sorted with the existing ones on response.
		if (trips.size() != 0) {
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

			Trip first = trips.get(0);
			// Asks for trips arriving no later than one minute before the first listed trip
			// arrives. A first arrival at 10:30, for example, requests arrivals by 10:29.
			long calcTime = first.getRealtimeArrivalStamp() - 60000;

			tripRequest = new TripRequest(lastOrigin, lastDestination, this);
			tripRequest.setBaseUrl(getCurrentBaseUrl());
			tripRequest.setRequiresEFASession(efa.RequiresSession);
			tripRequest.setUseRealtime(efa.UseRealtime);
			tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
			tripRequest.setNumberOfTrips(2);
			tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
			ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
			tripRequest.setLiveListener(this);
			tripRequest.setCalcTime(calcTime, true);
			followUpRequest = tripRequest;
			tripRequest.start();
		}
	}
	/**
	 * Tries to calculate later trips starting since the last result.<br/>
	 * Used configuration might be the last or a manually set one.
	 * @param count Not used; two trips are requested
	 */
	public void requestLaterTrips(int count) {

		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		// Same rules as requestEarlierTrips: nothing happens without trips, and new results are
		// appended to the list.
		if (trips.size() != 0) {
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
			Trip last = trips.get(trips.size() - 1);

			// Asks for trips departing from one minute after the last listed trip departs. A last
			// departure at 10:00, for example, requests departures from 10:01.
			long calcTime = last.getRealtimeDepartureStamp() + 60000;

			tripRequest = new TripRequest(lastOrigin, lastDestination, this);
			tripRequest.setBaseUrl(getCurrentBaseUrl());
			tripRequest.setRequiresEFASession(efa.RequiresSession);
			tripRequest.setUseRealtime(efa.UseRealtime);
			tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
			tripRequest.setNumberOfTrips(2);
			tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
			ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
			tripRequest.setLiveListener(this);
			tripRequest.setCalcTime(calcTime, false);
			followUpRequest = tripRequest;
			tripRequest.start();
		}
	}
	/**
	 * Requests trips by using the current settings from the profile manager.
	 * @param origin The trip origin
	 * @param destination The trip destination
	 * @param timestamp The wanted time of trips
	 * @param isArrival true, if the given time is an arrival time, else
	 * it is counted as departure time.
	 */
	public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival) {

		if (efaConfig != null) {
			requestTrips(origin, destination, timestamp, isArrival, efaConfig);
		}
		else {
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

			requestTrips(origin, destination, timestamp, isArrival, efa);
		}
	}
	/**
	 * Starts the request for a trip by using the given config.
	 * @param origin The origin
	 * @param destination The destination
	 * @param timestamp The request time
	 * @param isArrival true, if the timestamp is an arrival time
	 * @param efa The efa configuration
	 */
	protected void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival, EfaConfig efa) {

		// Only one request is tracked. Late callbacks of the aborted one are ignored because they
		// no longer match tripRequest.
		if (tripRequest != null) {
			tripRequest.abort();
		}

		// A plain search ends any fallback chain still in progress.
		settingsAlternativesMode = null;
		trips.clear();

		lastOrigin = origin;
		lastDestination = destination;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		// -1 means now, but only lastTimestamp is replaced. setCalcTime below still receives the
		// given value, while the follow-up requests and the cached result use the replaced one.
		if(lastTimestamp == -1) {
			lastTimestamp = System.currentTimeMillis();
		}

		tripRequest = new TripRequest(origin, destination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(timestamp, isArrival);
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();

		// Log request-URL if HERMES is enabled
		if (AppConfig.getInstance().HERMES_Support_Enabled) {
			String url = tripRequest.generateUrl();
			Log.d("TripHelper", "fire a trip request: " + url);
		}
	}
	/**
	 * Requests trips with each EFA config of the given keys.
	 * @param origin The trip origin
	 * @param destination The trip destination
	 * @param timestamp The wanted time of trips
	 * @param isArrival true, if the given time is an arrival time, else
	 * it is counted as departure time.
	 * @param efaKeys The keys of the EFA configs to use; unknown keys are skipped
	 */
	public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival, String[] efaKeys) {

		// Each call aborts the one before, so only the request for the last known key stays
		// active.
		for (String key : efaKeys) {

			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
			if (efa != null) {
				requestTrips(origin, destination, timestamp, isArrival, efa);
			}
		}
	}
	/**
	 * Tries to request the current trips but with different alternatives settings.<br/>
	 * The first one is requested with longer walking distances.
	 */
	@SuppressWarnings("unused")
	public void requestTripsAndTryDifferentSettings() {
		settingsAlternativesMode = "WalkDuration";
		requestTripWithLongerWalks();
	}
	/**
	 * Requests trips by using the given line for exclusion. The previously set criterias
	 * in {@link #requestTrips(Odv, Odv, long, boolean)} are used additionally for this.
	 * @param line The line which should be excluded in the calculation
	 */
	public void requestTripsWithoutLine(String line) {

		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		if (tripRequest != null) {
			tripRequest.abort();
		}

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		HashMap<String, String> params = tripRequest.getAdditionalParameters();
		// The old request's parameter map is changed in place and handed to the new request.
		// selLine and mustExcl keep any existing value. mustExclLine is replaced, so only the
		// latest line is excluded.
		if (!params.containsKey("selLine")) {
			params.put("selLine", "1");
		}
		if (!params.containsKey("mustExcl")) {
			params.put("mustExcl", "1");
		}
		// Spaces are encoded by hand, so "U 1" becomes "U%201".
		params.put("mustExclLine", line.replaceAll(" ", "%20"));

		// There is no addTripParameter call here, so profile settings come only through the reused
		// map.
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setAdditionalParameters(params);
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	/**
	 * Tries to calculate the previous request again, but without any excluded
	 * vehicle. The previously set criterias in {@link #requestTrips(Odv, Odv, long, boolean)}
	 * are used additionally for this.
	 */
	public void requestTripWithAllMOTs() {
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		if (tripRequest != null) {
			tripRequest.abort();
		}

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		// The new request starts from the previous request's parameters, so relaxations add up.
		// After the longer-walk try, for example, trITMOTvalue100 stays at 60 here.
		HashMap<String, String> params = tripRequest.getAdditionalParameters();

		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();

			if (!key.startsWith("exclMOT_")) {
				filteredParams.put(key, params.get(key));
			}
		}

		tripRequest.setAdditionalParameters(filteredParams);
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	/**
	 * Tries to calculate the previous request again, but with longer walking
	 * distances. The previously set criterias in {@link #requestTrips(Odv, Odv, long, boolean)}
	 * are used additionally for this.
	 */
	@SuppressWarnings("WeakerAccess")
	public void requestTripWithLongerWalks() {
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		if (tripRequest != null) {
			tripRequest.abort();
		}

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		HashMap<String, String> params = tripRequest.getAdditionalParameters();

		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();

			if (!key.equals("trITMOTvalue100")) {
				filteredParams.put(key, params.get(key));
			}
		}

		// 60 is the threshold of isShortWalkDurationSet, so that method returns false after this
		// request.
		filteredParams.put("trITMOTvalue100", "60");
		tripRequest.setAdditionalParameters(filteredParams);
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	/**
	 * Tries to calculate the previous request again, but without any set
	 * mobility options. The previously set criterias in {@link #requestTrips(Odv, Odv, long, boolean)}
	 * are used additionally for this.
	 */
	public void requestTripWithoutMobilityOptions() {
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		if (tripRequest != null) {
			tripRequest.abort();
		}

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		HashMap<String, String> params = tripRequest.getAdditionalParameters();

		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();

			if (!key.equals("noSolidStairs") && !key.equals("noEscalators") && !key.equals("noElevators") && !key.equals("wheelchair")) {
				filteredParams.put(key, params.get(key));
			}
		}

		tripRequest.setAdditionalParameters(filteredParams);
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	/**
	 * Writes the efa configuration to the trip requester.
	 * @param efaConfiguration The configuration, which should be used for the trip requester
	 */
	public void setEfaConfig(EfaConfig efaConfiguration)
	{
		this.efaConfig = efaConfiguration;
	}
	/**
	 * Sets the only called trip listener.
	 * @param tlistener The new listener.
	 */
	@SuppressWarnings("WeakerAccess")
	public void setListener(TripListenerListener tlistener) {
		this.listener = tlistener;
	}
	/**
	 * Aborts the current request and reports error -3 if no trip arrives in time.
	 */
	protected void startTimeoutTimer() {

	    if (timeoutTimer != null) {
	    	timeoutTimer.cancel();
	    }
	    timeoutTimer = new Timer();
	    timeoutTimer.schedule(new TimerTask() {

	      @Override
	      public void run() {

	    	  // Runs on the Timer thread after HttpRequest.CONNECTION_TIMEOUT. -3 keeps a timeout
	    	  // apart from the return codes that onAborted passes on.
	    	  tripRequest.abort();

	    	  if (listener != null) {
	    		  listener.onTripError(-3);
	    	  }
	      }
	    }, HttpRequest.CONNECTION_TIMEOUT);
	}
	protected void updateLastTripResults(Odv origin, Odv destination, HttpRequest request) {

		// Results whose origin is the current position are never cached.
		if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {

			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

			try {
				// This key must be built exactly as in getLastTripResultStamp, isLastResultStored
				// and loadLastTripResults, using the URL encoding of the active EFA key. A
				// different active key yields different keys.
				final String key = origin.getParameterString("origin", encoding) + ";" +
					destination.getParameterString("destination", encoding);

				byte[] response = ((TripRequest)request).getResponse();
				String s;
				String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;

				try {
					s = new String(response, xmlEncoding);
				}
				catch (Exception e) {
					s = new String(response);
				}
				// The stored value is "<lastTimestamp>####<response>", under the key "<origin
				// params>;<destination params>". The readers split the value on "####" and
				// removeUnusedLastTripResults splits the key on ";", so neither separator may
				// change on one side only.
				lastTripResults.edit().putString(key, lastTimestamp + "####" + s).commit();
				GlobalDataManager.getInstance().saveGlobalValue("TripResponse", s);
			}
			catch (Exception ex) {
				android.util.Log.e("TripHelper", "Exception: " + ex.getMessage());
				ex.printStackTrace();
			}
			// Pruning runs after every attempt to cache, even when writing failed.
			removeUnusedLastTripResults();
		}
	}

	/**
	 * Error codes: -3 on timeout and -4 when a stored result cannot be restored. Otherwise the
	 * code is the aborted request's return code.
	 */
	public interface TripListenerListener {
		/**
		 * Fired when a new trip trip was retrieved.
		 * @param newTrip the newly retrieved trip
		 */
		void onNewTrip(Trip newTrip);
		/**
		 * Fired when the trip request failed.
		 * @param error The error code
		 */
		void onTripError(int error);
		/**
		 * Fired when a new trip ended normally.
		 * @param code The resulting code, which is always 0.
		 */
		void onTripRequestFinished(int code);
	}
}
