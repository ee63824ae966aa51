/*
 * Draws text captions for stops and GIS points around the map center once the zoom reaches a
 * minimum level. updateViewport starts a CoordRequest covering the visible radius, and found
 * points arrive through the live-update callback and are added unless already present. Drawing
 * projects each point from its offset to the center through the scale factors and rotation. Every
 * setMoving call aborts the pending request.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

public class GISCaptionLayer extends PointLayer implements IHttpListener, LiveUpdateListener{
	
	private final Paint paint;
	private int minZoomlevelToShow;
	private final String poiDrawClasses;
	private final String gisPointDrawClasses;
	private CoordRequest request = null;
	
	public GISCaptionLayer(Context context, MapConfiguration config, String poiDrawClasses, String gisPointDrawClasses, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
		
		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		// A configured value of -1 means two below the last zoom level, e.g. 18 zoom levels give
		// 16.
		if (minZoomlevelToShow == -1){
			minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
		}
	
		this.paint = new Paint();
		paint.setTextSize(14);
		paint.setColor(Color.DKGRAY);
	    paint.setShadowLayer(3,0,0, 0xffffffff);
	}
	
	@Override
	public void drawLayer(Canvas canvas) {
		long begin = System.currentTimeMillis();

		// Canvas size is taken from the clip bounds, so points are centered in the clipped area.
		int canvasHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
		int canvasWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;
		
		// Iterates while holding the points list's lock, so it does not overlap code that modifies
		// the list under the same lock.
		synchronized (getPoints()) {
			for (InteractablePoint point:getPoints()){
				Odv odv =  point.odv;
				// Map-unit offsets times pixels per unit give pixel offsets, which are rotated and
				// added to the canvas center. E.g. dx 100 with factorX 0.5 gives 50 px right of
				// center before rotation.
				double dx = odv.getCoordX() - getCenter().getCoordX();
				double dy = odv.getCoordY() - getCenter().getCoordY();
				double pixelDeltaX = dx * getFactorX();
				double pixelDeltaY = dy * getFactorY();
				
				double px = RotatableLayer.getRotatedX(pixelDeltaX, pixelDeltaY, getRotation());
				double py = RotatableLayer.getRotatedY(pixelDeltaX, pixelDeltaY, getRotation());
				
				pixelDeltaX = px;
				pixelDeltaY = py;
				
				point.pixelX = (int) (canvasWidth/2 + pixelDeltaX);
				point.pixelY = (int) (canvasHeight/2 + pixelDeltaY);

				int textWidth = (int) paint.measureText(odv.getName());
				// Text is centered horizontally on the point, with its baseline at the point's y.
				canvas.drawText(odv.getName(), point.pixelX - textWidth/2, point.pixelY, paint);
			}
		}
		setNeedsRepaint(false);
		
		Log.v("GISCaptionLayer", "draw() took " + (System.currentTimeMillis()-begin) + "ms.");
	}

	@Override
	public void drawTooltips(Canvas c) {
	}

	@Override
	public void onAborted(HttpRequest hr) {
	}

	@Override
	public void onContentUpdate(HttpRequest hr) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Only Odv content is accepted, and duplicates are skipped through containsPoint.
		if (newContent instanceof Odv){
			Odv odv = (Odv) newContent;
			if (!containsPoint(odv)){
				addPoint(odv);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest hr) {
		// Only logs the count; the points themselves were already added through the live-update
		// callback.
		CoordRequest request = (CoordRequest) hr;
		Log.d("GISCaptionsLayer", "Found " + request.getFoundMatches().size() + " points.");
	}
	
	protected void requestCaptions(){
		
		// No request is made without a center or while the map is moving.
		if (getCenter() != null && !isMoving()){
			// Pixel size divided by pixels per map unit; the larger axis becomes the radius, e.g.
			// width 800 with factorX 2 gives 400.
			int radiusX = (int) (getWidth()/getFactorX());
			int radiusY = (int) (getHeight()/getFactorY());
			
			int radius = radiusX > radiusY ? radiusX : radiusY;
			
			request = new CoordRequest(getCenter(), radius, this, getContext());
			request.setLiveListener(this);
			// Stops are always requested; GIS points are added only when draw classes are
			// configured, together with the configured excluded layers.
			request.addFilter("STOP");
			
			if (poiDrawClasses != null && poiDrawClasses.length() > 0){
			}
			if (gisPointDrawClasses != null && gisPointDrawClasses.length() > 0){
				String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
				request.addFilter("GIS_POINT", gisPointDrawClasses, excludedLayers);
			}
			
			request.start();
		}
	}

	@Override
	public void setMoving(boolean moving) {
		isMoving();
		super.setMoving(moving);
		
		// Aborts on both start and stop of movement; a fresh request comes from the next
		// updateViewport.
		if (request != null){
			request.abort();
		}
	}
	
	
	@Override
	public void updateViewport(Odv center, int zoomlevel)
	{
		super.updateViewport(center, zoomlevel);
		// Below the threshold all captions are cleared rather than kept stale.
		if (zoomlevel >= minZoomlevelToShow){
			requestCaptions();
		}
		else{
			removeAll();
		}
	}

}
