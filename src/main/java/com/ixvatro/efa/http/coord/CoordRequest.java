package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the EFA for the stops, POIs and GIS points around a point (XML_COORD_REQUEST), one filter
 * per kind of point. Each point found goes to the live listener as it is read, then the listener
 * is told onResponseReceived (or onAborted).
 */
public class CoordRequest extends HttpGetRequest implements IHttpListener {

	private final Odv center;
	private final int radius;
	private final List<String[]> filters = new ArrayList<String[]>();
	private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();
	private StopFinderResponseHandler handler;

	public CoordRequest(Odv center, int radius, IHttpListener listener, Context context) {
		super(listener);
		this.center = center;
		this.radius = radius;
	}

	/**
	 * Looks for points of a kind: STOP, POI_POINT or GIS_POINT.
	 */
	public void addFilter(String type) {
		filters.add(new String[] { type, null, null });
	}

	/**
	 * Looks for points of a kind, only of these draw classes (":"-joined), leaving out these
	 * layers (":"-joined); null for no restriction.
	 */
	public void addFilter(String type, String drawClasses, String excludedLayers) {
		filters.add(new String[] { type, drawClasses, excludedLayers });
	}

	/**
	 * Looks for POIs of these ":"-joined POI hierarchy codes.
	 */
	public void addPOIHierarchyFilter(String poiHierarchies) {
		filters.add(new String[] { "POI_POINT", null, null, poiHierarchies });
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = ProfileManager.getInstance().getActiveEfa();
		String url = efa.CoordRequest_BaseUrl != null ? efa.CoordRequest_BaseUrl : efa.BaseUrl;
		if (!url.endsWith("/"))
			url += "/";
		StringBuilder sb = new StringBuilder(url).append("XML_COORD_REQUEST?");
		sb.append("language=").append(I18n.usedLanguage);
		sb.append("&coordOutputFormat=").append(AppConfig.getInstance().Map_Name);
		sb.append("&coord=").append(HttpRequest.encode(center.getCoordX() + ":" + center.getCoordY() + ":" + center.getMapName()));
		sb.append("&inclFilter=1&radius=").append(radius);
		for (int i = 0; i < filters.size(); i++) {
			String[] f = filters.get(i);
			int n = i + 1;
			sb.append("&type_").append(n).append('=').append(f[0]);
			sb.append("&radius_").append(n).append('=').append(radius);
			if (f[1] != null)
				sb.append("&inclDrawClasses_").append(n).append('=').append(HttpRequest.encode(f[1]));
			if (f[2] != null)
				sb.append("&exclLayers_").append(n).append('=').append(HttpRequest.encode(f[2]));
			if (f.length > 3)
				sb.append("&inclPOIH_").append(n).append('=').append(HttpRequest.encode(f[3]));
		}
		sb.append('&');
		if (efa.CoordRequest_AdditionalParameters != null)
			sb.append(efa.CoordRequest_AdditionalParameters);
		return sb.toString();
	}

	@Override
	public void start() {
		foundMatches.clear();
		setActive(true);
		HttpRequest.request(generateUrl(), this);
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null)
			handler.abort();
	}

	public List<Odv> getFoundMatches() {
		return foundMatches;
	}

	@Override
	public void onResponseReceived(HttpRequest transport) {
		if (!isActive())
			return;
		handler = new StopFinderResponseHandler(foundMatches, this, null);
		handler.setListener(getLiveListener());
		boolean ok = HttpRequest.parseXmlResponse(transport.getResponse(), handler);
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
}
