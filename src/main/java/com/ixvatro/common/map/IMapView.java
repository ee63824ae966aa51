/*
 * Declares what a map view offers its controllers: panning by offset or by pixels, stepwise and
 * point-targeted zooming, flinging, access to layers and configuration, a moved flag, and rotation
 * state.
 */
package com.ixvatro.common.map;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;

import java.util.List;

public interface IMapView
{
	public void moveView(double dx, double dy);

	public void moveViewByPixels(double dx, double dy);

	public void zoomIn();

	public void zoomInToLocation(float x, float y);

	public void zoomOut();

	public void fling(float velocityX, float velocityY);

	public int getZoomlevel();

	public void postInvalidate();

	public List<RotatableLayer> getLayers();

	public MapConfiguration getConfig();

	public void setScaleFactor(double zoomlevel);

	public boolean hasMoved();

	public void setHasMoved(boolean hasMoved);

	public boolean isMapRotationEnabled();

	public float getRotation();

}
