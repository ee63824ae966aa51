/*
 * Looks up locations by free text or by coordinates through a GET request and gathers the matches
 * in possibleMatches. The text constructor selects a name search, and the coordinate constructors
 * select a coordinate search, optionally snapping to an object. On a response, a
 * StopFinderResponseHandler is given possibleMatches to fill. Updates from the handler arrive
 * through onContentUpdate(Object, Object) and are passed on to the listener. After parsing, every
 * match is stamped with the output map name, and the listener gets onResponseReceived. Aborted
 * transfers are resent a few times before the abort is passed on.
 */
package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class StopFinderRequest extends HttpGetRequest implements IHttpListener,
LiveUpdateListener {

	private String coordInputFormat;
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	/**
	 * Integer.MAX_VALUE means no limit; generateUrl then leaves out anyMaxSizeHitList.
	 */
	private int maxNumberOfResults = Integer.MAX_VALUE;
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private final IHttpListener listener;
	private final String text;
	private double x;
	private double y;
	private boolean snapToObject;

	private StopFinderResponseHandler handler;
	/**
	 * Counts retries over the whole life of the request and is never reset, so at most three
	 * resends happen in total.
	 */
	private int retries = 0;

	public StopFinderRequest(double x, double y, String coordInputFormat,
			IHttpListener listener) {
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.listener = listener;
	}
	public StopFinderRequest(double x, double y, String coordInputFormat,
			boolean snapToObject, IHttpListener listener) {
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.snapToObject = snapToObject;
		this.listener = listener;
	}
	

	public StopFinderRequest(String request, IHttpListener listener) {
		super(null);
		this.text = request;
		this.listener = listener;
	}

	@Override
	public void abort() {
		// Also abort the running response handler
		super.abort();
		// handler exists only once a response has arrived. An abort before that stops only the
		// transfer.
		if (handler != null) {
			handler.abort();
		}
	}

	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		
		String url;
		
		url = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;
		if (url ==null)
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		 if (!url.endsWith("/"))
			 url += "/";

		url += "XML_STOPFINDER_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "coordOutputFormat=" + coordOutputFormat;
		url += "&";
		url += "locationServerActive=1&";
		url += "stateless=1&";

		if (this.maxNumberOfResults != Integer.MAX_VALUE) {
			url += "anyMaxSizeHitList=" + this.maxNumberOfResults;
			url += "&";
		}
		if (this.text != null) {
			// If the configured encoding is missing or unsupported, the text falls back to
			// URLEncoder's one-argument form, which uses the platform default encoding.
			try {
				String urlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;			
				url += "name_sf=" + URLEncoder.encode(this.text, urlEncoding);
			} catch (Exception e) {
				url += "name_sf=" + URLEncoder.encode(this.text);
			}
			url += "&";
			url += "type_sf=any";
			url += "&";
		} else {
			// Coordinates are written as x:y:format:, with Point appended unless snapping. For
			// example, x=12.5, y=48.1 and format WGS84 give name_sf=12.5:48.1:WGS84:Point.
			url += "name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
			if (!this.snapToObject) {
				url += "Point";
			}
			url += "&";
			url += "type_sf=coord";
			url += "&";
			
			url += "convertCoord2LocationServer=1&";
			
			if (AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_IncludeDoNotSearchForStopsParameter) {
				url += "doNotSearchForStops_sf=1&";
			}
		}
		// Every earlier segment ends with &, so configured extra parameters are appended without
		// adding one.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_AdditionalParameters;
		if (permanentParameters != null) {
			url +=  permanentParameters;
		}
		return url;
	}

	public String getCoordOutputFormat() {
		return coordOutputFormat;
	}

	public int getMaxNumberOfResults() {
		return maxNumberOfResults;
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	public void onAborted(HttpRequest request) {
		// Retry up to three times while active, then report the abort
		if (this.isActive() && this.retries < 3) {
			this.retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);

		} else {
			this.setReturnCode(request.getReturnCode());
			if (this.listener != null) {
				this.listener.onAborted(this);
			}
		}
	}

	public void onContentUpdate(HttpRequest request) {
		// Not used
	}

	/**
	 * Only updates whose source is a StopFinderResponseHandler are forwarded, as
	 * onContentUpdate(this); the value is ignored.
	 */
	public void onContentUpdate(Object source, Object value) {
		if (source instanceof StopFinderResponseHandler) {
			if (this.listener != null) {
				this.listener.onContentUpdate(this);
			}
		}

	}

	public void onResponseReceived(HttpRequest request) {
		this.handler = new StopFinderResponseHandler(this.possibleMatches, this,
				this);
		this.handler.setListener(this.getLiveListener());
		// Parse errors are swallowed, so the listener is still notified and sees whatever
		// possibleMatches holds at that point.
		try {
			HttpRequest.parseXmlResponse(request.getInputStream(), this.handler);
		} catch (Exception ex) {
			// parse errors are ignored
		}

		/*
		 * All found points take the requested output map name
		 */
		Iterator<Odv> i = this.possibleMatches.iterator();

		while (i.hasNext()) {
			i.next().setMapName(this.coordOutputFormat);
		}

		if (this.listener != null) {
			this.listener.onResponseReceived(this);
		}
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setMaxNumberOfResults(int maxNumberOfResults) {
		this.maxNumberOfResults = maxNumberOfResults;
	}

	/**
	 * Unlike ElevationRequest.start, this does not call setActive, so onAborted resends only if
	 * the request was made active elsewhere.
	 */
	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, this);

	}
}
