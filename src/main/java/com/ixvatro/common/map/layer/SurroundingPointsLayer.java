package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.List;

/**
 * The stops, POIs and GIS points around the shown area, asked for with a coord request whenever
 * the map comes to rest, from zoom level Map_Surroundings_MinZoomlevel on (POIs from
 * Map_Surroundings_POI_MinZoomlevel, when set). Below it the layer is empty.
 */
public class SurroundingPointsLayer extends PointLayer implements IHttpListener {

	private volatile String poiFilter;
	/** Whether poiFilter holds POI hierarchy codes rather than draw classes. */
	private volatile boolean poiFilterByHierarchy;
	private volatile boolean showStops = true;
	private final String gisPointDrawClasses;
	private CoordRequest request;
	/** Centre, zoom level and filters of the last request. */
	private String requested;

	/**
	 * @param poiDrawClasses ":"-joined POI draw classes to show, null for none
	 * @param gisPointDrawClasses ":"-joined GIS point draw classes to show, null for none
	 */
	public SurroundingPointsLayer(Context context, MapConfiguration config, String poiDrawClasses, String gisPointDrawClasses,
			int tooltipStyle, boolean pointsMovable) {
		super(context, config, tooltipStyle, pointsMovable);
		this.poiFilter = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
	}

	/**
	 * Shows the POIs of these ":"-joined draw classes, and stops or not.
	 */
	public void setPoiDrawClasses(String poiDrawClasses, boolean showStops) {
		setFilter(poiDrawClasses, false, showStops);
	}

	/**
	 * Shows the POIs of these ":"-joined POI hierarchy codes (e.g. "MB:MD"), and stops or not.
	 */
	public void setPOIHierarchies(String poiHierarchies, boolean showStops) {
		setFilter(poiHierarchies, true, showStops);
	}

	private void setFilter(String poiFilter, boolean byHierarchy, boolean showStops) {
		this.poiFilter = poiFilter;
		this.poiFilterByHierarchy = byHierarchy;
		this.showStops = showStops;
		requestPoints();
	}

	/**
	 * Gives every point the icon of its kind again.
	 */
	public void resetPointIcons() {
		synchronized (getPoints()) {
			for (InteractablePoint p : getPoints())
				p.odv.setIcon(iconFor(p.odv));
		}
		setNeedsRepaint(true);
	}

	private Bitmap iconFor(Odv odv) {
		return ImageHelper.getBitmap(getContext(), Odv.TYPE_ODV_STOP.equals(odv.getType()) ? "map_point_stop" : "map_point_poi");
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		super.updateViewport(center, zoomlevel);
		if (!isMoving())
			requestPoints();
	}

	@Override
	public void setMoving(boolean moving) {
		boolean wasMoving = isMoving();
		super.setMoving(moving);
		if (wasMoving && !moving)
			requestPoints();
	}

	private synchronized void requestPoints() {
		int zoomlevel = getZoomlevel();
		AppConfig app = AppConfig.getInstance();
		int minZoomlevel = app.Map_Surroundings_MinZoomlevel;
		if (minZoomlevel == -1 && config != null)
			minZoomlevel = config.getNumberOfZoomlevels() - 2;
		String pois = poiFilter;
		if (app.Map_Surroundings_POI_MinZoomlevel != -1 && zoomlevel < app.Map_Surroundings_POI_MinZoomlevel)
			pois = null;
		boolean gis = gisPointDrawClasses != null && gisPointDrawClasses.length() > 0;
		boolean anyPois = pois != null && pois.length() > 0;
		if (config == null || config.getZoomlevel(zoomlevel) == null || zoomlevel < minZoomlevel || !(showStops || anyPois || gis)) {
			abortRequest();
			requested = null;
			synchronized (getPoints()) {
				getPoints().clear();
			}
			setNeedsRepaint(true);
			return;
		}
		Odv center = getCenter().copy();
		String key = center.getCoordX() + ":" + center.getCoordY() + ":" + zoomlevel + ":" + showStops + ":" + pois;
		if (key.equals(requested) || getWidth() == 0)
			return;
		abortRequest();
		requested = key;
		int radius = (int) (Math.max(getWidth(), getHeight()) / getFactorX());
		request = new CoordRequest(center, radius, this, getContext());
		if (showStops)
			request.addFilter("STOP");
		if (anyPois && poiFilterByHierarchy)
			request.addPOIHierarchyFilter(pois);
		else if (anyPois)
			request.addFilter("POI_POINT", pois, null);
		if (gis)
			request.addFilter("GIS_POINT", gisPointDrawClasses, app.Map_Surroundings_GisPointExcludedLayers);
		request.start();
	}

	private void abortRequest() {
		if (request != null)
			request.abort();
		request = null;
	}

	@Override
	public void onResponseReceived(HttpRequest hr) {
		List<Odv> found;
		synchronized (this) {
			if (hr != request)
				return;
			found = request.getFoundMatches();
		}
		synchronized (getPoints()) {
			getPoints().clear();
			for (Odv odv : found) {
				odv.setIcon(iconFor(odv));
				addPoint(odv);
			}
		}
		setNeedsRepaint(true);
	}

	@Override
	public void onContentUpdate(HttpRequest hr) {
	}

	@Override
	public synchronized void onAborted(HttpRequest hr) {
		// asked again when the map next comes to rest
		if (hr == request)
			requested = null;
	}

	@Override
	public void removeAll() {
		synchronized (this) {
			abortRequest();
			requested = null;
		}
		super.removeAll();
	}
}
