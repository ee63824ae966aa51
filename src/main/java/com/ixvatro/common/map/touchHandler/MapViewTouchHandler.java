package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;

/**
 * Turns the touches that no layer took into panning and zooming of a map view.
 */
public abstract class MapViewTouchHandler {

	private IMapView mapView;
	/** The last finger position of a drag; (-1, -1) when there is none. */
	private final PointF previousTouchPoint = new PointF(-1.0f, -1.0f);

	public IMapView getMapView() {
		return mapView;
	}

	public void setMapView(IMapView mapView) {
		this.mapView = mapView;
	}

	public PointF getPreviousTouchPoint() {
		return previousTouchPoint;
	}

	/**
	 * @return true when the event was used
	 */
	public abstract boolean onTouchEvent(MotionEvent event);
}
