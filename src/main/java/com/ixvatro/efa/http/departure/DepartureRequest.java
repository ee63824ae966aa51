/*
 * Builds an XML_DM_REQUEST URL for one stop and time, sends it and reads the departures from the
 * answer with a SAX handler. start clears the last results, marks the request active and passes
 * the URL to the transport, which calls back onResponseReceived or onAborted on this object. Both
 * callbacks return at once when the request is no longer active, and each sets it inactive before
 * telling the listener. The handler adds every departure to the shared list and the live listener
 * while parsing, so these hold the results before the final listener hears of success or failure.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Asks the EFA for the departures at a stop from a time on (departure monitor, XML_DM_REQUEST).
 * The answer lists each departure as <dp> in the vocabulary of the trip answer: the stop <n>, <id>,
 * <r><c>x,y</c></r>, the times <st><da/><t/><rda/><rt/></st>, the line <m><nu/><n/><des/><co/></m>
 * and <realtime>0|1</realtime>. Each departure goes to the live listener as it is read.
 */
public class DepartureRequest extends HttpGetRequest implements IHttpListener {

	private final Odv stop;
	private boolean useRealtime = true;
	/**
	 * Read from the app config when the request is built; setCoordOutputFormat replaces it.
	 */
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	/**
	 * -1 stands for now, which generateUrl reads each time it builds the URL.
	 */
	private long departureTime = -1;
	private boolean isArrival = false;
	private HashMap<String, String> additionalParameters = new LinkedHashMap<String, String>();
	private final ArrayList<Departure> departures = new ArrayList<Departure>();

	public DepartureRequest(Odv stop, IHttpListener listener) {
		super(listener);
		this.stop = stop;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = ProfileManager.getInstance().getActiveEfa();
		// A base URL set for departures wins over the general one; the slash is added so the
		// command name joins it as a path segment.
		String url = efa.DepartureRequest_BaseUrl != null ? efa.DepartureRequest_BaseUrl : efa.BaseUrl;
		if (!url.endsWith("/"))
			url += "/";
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("language", I18n.usedLanguage);
		p.put("coordOutputFormat", coordOutputFormat);
		p.put("useRealtime", useRealtime ? "1" : "0");
		Date when = new Date(departureTime == -1 ? DateTimeHelper.now() : departureTime);
		// Date and time come from one instant, formatted in the device's default time zone.
		p.put("itdDate", new SimpleDateFormat("yyyyMMdd", Locale.GERMANY).format(when));
		p.put("itdTime", new SimpleDateFormat("HHmm", Locale.GERMANY).format(when));
		p.put("itdDateTimeDepArr", isArrival ? "arr" : "dep");
		// Put last, so an extra parameter with a key used above replaces that value and keeps its
		// place in the order.
		p.putAll(additionalParameters);
		StringBuilder sb = new StringBuilder(url).append("XML_DM_REQUEST?");
		for (Map.Entry<String, String> e : p.entrySet())
			sb.append(e.getKey()).append('=').append(HttpRequest.encode(String.valueOf(e.getValue()))).append('&');
		// The stop writes its own parameters under the dm prefix; the config's extra text follows
		// as it is, not encoded.
		sb.append(stop.getParameterString("dm", HttpRequest.URL_CHARSET_NAME)).append('&');
		if (efa.DepartureRequest_AdditionalParameters != null)
			sb.append(efa.DepartureRequest_AdditionalParameters);
		return sb.toString();
	}

	@Override
	public void start() {
		departures.clear();
		setActive(true);
		HttpRequest.request(generateUrl(), this);
	}

	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	/**
	 * @param time -1 for now
	 */
	public void setDepartureTime(long time, boolean isArrival) {
		this.departureTime = time;
		this.isArrival = isArrival;
	}

	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public void setAdditionalParameters(HashMap<String, String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	@Override
	public void onResponseReceived(HttpRequest transport) {
		if (!isActive())
			return;
		// A parse error sets PARSE_ERROR and reports onAborted, though departures read before the
		// error are already in the list and were sent to the live listener.
		boolean ok = HttpRequest.parseXmlResponse(transport.getResponse(), new Handler());
		setActive(false);
		setReturnCode(ok ? transport.getReturnCode() : HttpRequest.PARSE_ERROR);
		if (getListener() != null) {
			if (ok)
				getListener().onResponseReceived(this);
			else
				getListener().onAborted(this);
		}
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

	/**
	 * Reads the <dp> elements.
	 */
	private class Handler extends DefaultHandler {
		private final ArrayList<String> path = new ArrayList<String>();
		private StringBuilder text = new StringBuilder();
		private Departure current;
		/**
		 * Text of each element inside the current dp, keyed by parent and name, so dp/n and m/n
		 * stay apart.
		 */
		private final Map<String, String> fields = new HashMap<String, String>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			path.add(localName);
			text = new StringBuilder();
			if (localName.equals("dp")) {
				current = new Departure();
				fields.clear();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// The parent is read before the pop: at the end of da inside st the path ends with st,
			// da, giving the key st/da.
			String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
			path.remove(path.size() - 1);
			// Skips everything outside a dp and stops storing once the request is no longer
			// active.
			if (current == null || !isActive())
				return;
			String value = text.toString().trim();
			if (!localName.equals("dp")) {
				fields.put(parent + "/" + localName, value);
				return;
			}
			Odv point = current.getDeparturePoint();
			point.setType(Odv.TYPE_ODV_STOP);
			point.setName(get("dp/n", stop.getName()));
			point.setID(get("dp/id", stop.getID()));
			// Coordinates are set only when r/c splits into exactly two numbers.
			String[] xy = get("r/c", "").split(",");
			if (xy.length == 2) {
				try {
					point.setCoords(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
				} catch (NumberFormatException e) {
					// no coordinates
				}
			}
			long planned = DateTimeHelper.getStamp(fields.get("st/da"), fields.get("st/t"));
			long real = DateTimeHelper.getStamp(fields.get("st/rda"), fields.get("st/rt"));
			current.setPlannedDepartureTime(planned);
			// A realtime stamp of -1 falls back to the planned one.
			current.setRealtimeDepartureTime(real != -1 ? real : planned);
			current.setLineName(get("m/nu", get("m/n", "")));
			current.setTowardsText(get("m/des", ""));
			try {
				// A missing code gives -1; a non-numeric one leaves the Departure's own value.
				current.setMot(Integer.parseInt(get("m/co", "-1")));
			} catch (NumberFormatException e) {
				// unknown means of transport
			}
			current.setRealtimeMonitored("1".equals(fields.get("dp/realtime")));
			departures.add(current);
			if (getLiveListener() != null)
				getLiveListener().onContentUpdate(DepartureRequest.this, current);
			// Cleared so elements between this dp and the next are ignored.
			current = null;
		}

		private String get(String key, String fallback) {
			String v = fields.get(key);
			return v == null || v.length() == 0 ? fallback : v;
		}
	}
}
