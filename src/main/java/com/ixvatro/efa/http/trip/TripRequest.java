package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Asks the EFA for trips from an origin over vias to a destination at a time (XML_TRIP_REQUEST2).
 * The answer is read by TripResponseHandler; each trip is handed to the live listener as it is
 * read and gets the answer's session and request id and its position in the answer (from 1), which
 * follow-up commands need. Then the listener is told onResponseReceived, or onAborted with the
 * return code (-4 for an answer that cannot be read).
 */
public class TripRequest extends HttpGetRequest implements IHttpStateListener {

	private static class Via {
		final Odv odv;
		final int mot;
		final int dwellMinutes;

		Via(Odv odv, int mot, int dwellMinutes) {
			this.odv = odv;
			this.mot = mot;
			this.dwellMinutes = dwellMinutes;
		}
	}

	private Odv origin;
	private Odv destination;
	private final List<Via> vias = new ArrayList<Via>();
	private int numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
	private boolean requiresEFASession = false;
	private boolean useRealtime = true;
	private String permanentAdditionalParameterString = null;
	private HashMap<String, String> additionalParameters = new LinkedHashMap<String, String>();
	private long calcTime = -1;
	private boolean isArrival = false;
	private String ownBaseUrl = null;
	private final ArrayList<Trip> trips = new ArrayList<Trip>();
	private byte[] response = null;
	private TripResponseHandler handler = null;

	public TripRequest() {
		super();
	}

	public TripRequest(IHttpListener listener) {
		super(listener);
	}

	public TripRequest(Odv origin, Odv destination, IHttpListener listener) {
		super(listener);
		this.origin = origin;
		this.destination = destination;
	}

	/**
	 * The given base URL, else the EFA's trip request URL, else its base URL.
	 */
	@Override
	public String getBaseUrl() {
		if (ownBaseUrl != null)
			return ownBaseUrl;
		AppConfig.EfaConfig efa = ProfileManager.getInstance().getActiveEfa();
		if (efa != null && efa.TripRequest_BaseUrl != null)
			return efa.TripRequest_BaseUrl;
		return super.getBaseUrl();
	}

	@Override
	public void setBaseUrl(String baseUrl) {
		ownBaseUrl = baseUrl;
		super.setBaseUrl(baseUrl);
	}

	/**
	 * The EFA URL up to the "?" of the given request name.
	 */
	protected String getEndpoint(String requestName) {
		String base = getBaseUrl();
		if (!base.endsWith("/"))
			base += "/";
		return base + requestName + "?";
	}

	/**
	 * The request URL: fixed parameters, the points, then the additional parameters (which win
	 * over fixed ones of the same name) and the permanent parameter string.
	 */
	@Override
	public String generateUrl() {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("language", I18n.usedLanguage);
		if (requiresEFASession)
			p.put("sessionID", "0");
		p.put("coordOutputFormat", AppConfig.getInstance().Map_Name);
		p.put("calcNumberOfTrips", String.valueOf(numberOfTrips));
		p.put("useRealtime", useRealtime ? "1" : "0");
		Date when = new Date(calcTime == -1 ? DateTimeHelper.now() : calcTime);
		p.put("itdDate", new SimpleDateFormat("yyyyMMdd", Locale.GERMANY).format(when));
		p.put("itdTime", new SimpleDateFormat("HHmm", Locale.GERMANY).format(when));
		p.put("itdTripDateTimeDepArr", isArrival ? "arr" : "dep");
		StringBuilder url = new StringBuilder(getEndpoint("XML_TRIP_REQUEST2"));
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!additionalParameters.containsKey(e.getKey()))
				url.append(e.getKey()).append('=').append(HttpRequest.encode(e.getValue())).append('&');
		}
		if (origin != null)
			url.append(origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME)).append('&');
		for (int i = 0; i < vias.size(); i++) {
			Via v = vias.get(i);
			String n = "via" + (i + 1);
			url.append(v.odv.getParameterString(n, HttpRequest.URL_CHARSET_NAME)).append('&');
			url.append("mot_").append(n).append('=').append(v.mot).append('&');
			url.append("dwellTime_").append(n).append('=').append(v.dwellMinutes).append('&');
		}
		if (destination != null)
			url.append(destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME)).append('&');
		for (Map.Entry<String, String> e : additionalParameters.entrySet())
			url.append(e.getKey()).append('=').append(HttpRequest.encode(String.valueOf(e.getValue()))).append('&');
		if (permanentAdditionalParameterString != null)
			url.append(permanentAdditionalParameterString);
		return url.toString();
	}

	@Override
	public void start() {
		start(generateUrl());
	}

	/**
	 * Sends the request to this URL instead of the generated one (e.g. a shared trip link).
	 */
	@Override
	public void start(String url) {
		trips.clear();
		response = null;
		setActive(true);
		HttpRequest.request(url, this);
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null)
			handler.abort();
	}

	/**
	 * The transport's answer: read it, then tell the listener.
	 */
	@Override
	public void onResponseReceived(HttpRequest transport) {
		if (!isActive())
			return;
		response = transport.getResponse();
		setReturnCode(transport.getReturnCode());
		if (readResponse(response)) {
			setActive(false);
			if (getListener() != null)
				getListener().onResponseReceived(this);
		} else {
			setActive(false);
			setReturnCode(HttpRequest.PARSE_ERROR);
			if (getListener() != null)
				getListener().onAborted(this);
		}
	}

	/**
	 * Reads the answer into the trips.
	 * 
	 * @return false when it is no readable trip answer
	 */
	protected boolean readResponse(byte[] data) {
		handler = new TripResponseHandler(trips, this);
		handler.setLiveListener(getLiveListener());
		boolean ok = HttpRequest.parseXmlResponse(data, handler);
		for (int i = 0; i < trips.size(); i++) {
			Trip t = trips.get(i);
			t.setSessionId(handler.getSessionID());
			t.setRequestId(handler.getRequestID());
			t.setResultIndex(i + 1);
		}
		return ok;
	}

	@Override
	public void onContentUpdate(HttpRequest transport) {
	}

	@Override
	public void onAborted(HttpRequest transport) {
		if (!isActive())
			return;
		setActive(false);
		setReturnCode(transport.getReturnCode());
		if (getListener() != null)
			getListener().onAborted(this);
	}

	@Override
	public void onRetry(HttpRequest transport, int retry, int totalRetries) {
		if (getListener() instanceof IHttpStateListener)
			((IHttpStateListener) getListener()).onRetry(this, retry, totalRetries);
	}

	@Override
	public byte[] getResponse() {
		return response;
	}

	public ArrayList<Trip> getTrips() {
		return trips;
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	/**
	 * @param mot means of transport of the leg that starts at the via (107 bike, 102 bike on
	 *            public transport)
	 * @param dwellMinutes minutes to stay at the via
	 */
	public void addVia(Odv via, int mot, int dwellMinutes) {
		vias.add(new Via(via, mot, dwellMinutes));
	}

	public int getNumberOfTrips() {
		return numberOfTrips;
	}

	public void setNumberOfTrips(int numberOfTrips) {
		this.numberOfTrips = numberOfTrips;
	}

	public void setRequiresEFASession(boolean requiresEFASession) {
		this.requiresEFASession = requiresEFASession;
	}

	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}

	public void setPermanentAdditionalParameterString(String parameters) {
		this.permanentAdditionalParameterString = parameters;
	}

	public String getPermanentAdditionalParameterString() {
		return permanentAdditionalParameterString;
	}

	/**
	 * The additional parameters themselves; changes to the map change the request.
	 */
	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public void setAdditionalParameters(HashMap<String, String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	/**
	 * @param calcTime departure (or with isArrival arrival) time; -1 means now
	 */
	public void setCalcTime(long calcTime, boolean isArrival) {
		this.calcTime = calcTime;
		this.isArrival = isArrival;
	}

	public long getCalcTime() {
		return calcTime;
	}

	public boolean isArrival() {
		return isArrival;
	}

	public String toDescriptiveString() {
		return "Trip " + (origin != null ? origin.getFullName() : "?") + " -> " + (destination != null ? destination.getFullName() : "?")
				+ (vias.isEmpty() ? "" : " (" + vias.size() + " vias)") + (isArrival ? ", arriving " : ", departing ")
				+ (calcTime == -1 ? "now" : DateTimeHelper.getDateString(calcTime, null) + " " + DateTimeHelper.getTimeString(calcTime, null));
	}
}
