/*
 * Fetches and parses one official cycle path. start() builds the URL, sets the active flag and
 * hands the request to HttpRequest with itself as the callback. onResponseReceived then turns the
 * JSON text into a CyclePath through the static parse(), stores it for getCyclePath and passes
 * itself on to the caller's listener. onAborted does the same for transport failures. The active
 * flag lets at most one outcome through per start().
 */
package com.ixvatro.cycleCommon.efa.http;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.CyclePathPoint;
import com.ixvatro.cycleCommon.model.Description;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.model.Link;
import com.ixvatro.cycleCommon.model.Note;
import com.ixvatro.cycleCommon.model.PartialCyclePath;
import com.ixvatro.cycleCommon.model.Region;
import com.ixvatro.cycleCommon.model.Sight;
import com.ixvatro.efa.basic.Odv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET request for one official cycle path, <CyclePaths_BaseUrl><officialID>.json, read into a
 * CyclePath (format in the README). Like ElevationRequest it listens to its own transport and hands
 * itself to the caller's listener; an answer that can't be read is reported as aborted with
 * PARSE_ERROR.
 */
public class CyclePathRequest extends HttpGetRequest implements IHttpListener {

	private static final String LOG_TAG = "CyclePathRequest";

	private final IHttpListener listener;
	protected final String officialId;
	private CyclePath cyclePath = null;

	public CyclePathRequest(IHttpListener listener, String officialId) {
		super();
		this.listener = listener;
		this.officialId = officialId;
	}

	@Override
	public String generateUrl() {
		// Adds a slash only when one is missing. A base ending in "paths" with id 42 gives
		// "paths/42.json", and a base that already ends in "/" is not doubled.
		String url = AppConfig.getInstance().CyclePaths_BaseUrl;
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url + officialId + ".json";
	}

	@Override
	public void start() {
		String url = generateUrl();
		// Active before the request goes out, or onResponseReceived ignores the answer.
		setActive(true);
		HttpRequest.request(url, this);
	}

	public CyclePath getCyclePath() {
		return cyclePath;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (!isActive()) {
			return;
		}
		// The flag is cleared before parsing, so a later abort or repeated answer for the same
		// start() is still forwarded, but a second response is dropped.
		setActive(false);
		try {
			// Any exception, not only JSONException, lands in the catch. cyclePath is assigned
			// only when parse returns, so after a failure it keeps its earlier value. The
			// transport's return code is copied only on success.
			cyclePath = parse(new JSONObject(request.getResponseAsString()));
			setReturnCode(request.getReturnCode());
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "path " + officialId + " not readable", e);
			setReturnCode(PARSE_ERROR);
			if (listener != null) {
				listener.onAborted(this);
			}
			return;
		}
		// With a null listener the result can only be read through getCyclePath.
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		setActive(false);
		// Unlike a parse failure, a transport abort passes on the transport's own return code.
		setReturnCode(request.getReturnCode());
		if (listener != null) {
			listener.onAborted(this);
		}
	}

	/**
	 * An official path from its JSON form; everything but its elevation, which comes from the
	 * elevation request.
	 */
	static CyclePath parse(JSONObject json) throws JSONException {
		// Only title and officialID are required here. Without them a JSONException reaches
		// onResponseReceived and becomes PARSE_ERROR; the other scalar fields fall back to
		// defaults.
		CyclePath cp = new CyclePath(json.getString("title"), json.optString("description", ""));
		cp.setOfficialID(json.getLong("officialID"));
		cp.setType(json.optInt("type", CyclePath.TYPE_OFFICIAL_CYCLE_PATH));
		cp.setLength(json.optString("length", ""));
		cp.setModifiedTimeStamp(json.optLong("modifiedTimeStamp", 0));
		// isNull is checked so that an explicit JSON null gives a Java null rather than the text
		// that optString would return.
		cp.setThumbUri(json.has("thumbUri") && !json.isNull("thumbUri") ? json.getString("thumbUri") : null);
		cp.setSatelliteTilesSupport(json.optBoolean("satelliteTilesSupport", false));
		cp.setHybridTilesSupport(json.optBoolean("hybridTilesSupport", false));

		// array() turns a missing or non-array list into an empty one, so its loop is skipped. An
		// entry that is not an object still throws.
		JSONArray list = array(json, "regions");
		for (int i = 0; i < list.length(); i++) {
			cp.getRegions().add(new Region(list.getJSONObject(i).getString("name")));
		}
		list = array(json, "descriptions");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			cp.getDescriptions().add(new Description(item.optString("title", ""), item.optString("text", "")));
		}
		list = array(json, "notes");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			cp.getNotes().add(new Note(item.optString("title", ""), item.optString("text", "")));
		}
		list = array(json, "links");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			cp.getLinks().add(new Link(item.optString("title", ""), item.getString("url")));
		}
		list = array(json, "images");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			cp.getImages().add(new Image(item.getString("file"), item.optString("type", "")));
		}
		list = array(json, "sights");
		for (int i = 0; i < list.length(); i++) {
			cp.getSights().add(point(list.getJSONObject(i), new Sight()));
		}
		list = array(json, "inns");
		for (int i = 0; i < list.length(); i++) {
			cp.getCycleFriendlyInns().add(point(list.getJSONObject(i), new CycleFriendlyInn()));
		}
		list = array(json, "partialTrips");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			PartialCyclePath leg = new PartialCyclePath(-1);
			leg.setOrigin(point(item.getJSONObject("origin"), new Odv()));
			leg.setDestination(point(item.getJSONObject("destination"), new Odv()));
			// A leg without mot defaults to 107, the bike mode in ViaStop's terms.
			leg.setMot(item.optInt("mot", 107));
			leg.setCoordString(item.getString("coords"));
			cp.getPartialTrips().add(leg);
		}
		// The three parts are marked loaded even when their lists were empty.
		cp.setRegionsLoaded(true);
		cp.setPartialTripsLoaded(true);
		cp.setRouteLoaded(true);
		return cp;
	}

	private static JSONArray array(JSONObject json, String name) {
		JSONArray list = json.optJSONArray(name);
		return list != null ? list : new JSONArray();
	}

	/**
	 * Returns the same object it was given, typed as the caller's subclass, so it can be added to
	 * a typed list directly. x and y are required; a missing name becomes "" and a missing place
	 * null.
	 */
	private static <T extends Odv> T point(JSONObject json, T odv) throws JSONException {
		odv.setName(json.optString("name", ""));
		odv.setPlaceName(json.optString("place", null));
		odv.setCoords(json.getDouble("x"), json.getDouble("y"));
		if (odv instanceof CyclePathPoint) {
			((CyclePathPoint) odv).setUrl(json.optString("url", ""));
		}
		return odv;
	}
}
