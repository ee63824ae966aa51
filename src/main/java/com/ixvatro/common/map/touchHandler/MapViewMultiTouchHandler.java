/*
 * Turns touch events into map panning, flinging and zooming: one finger pans by pixel deltas, a
 * fast release flings, two fingers drive a live preview scale that becomes a one-level zoom on
 * release, and two releases within 250 ms zoom in at the touch point. The previous point, pinch
 * anchor, preview scale and velocity tracker carry over between events and are reset on
 * ACTION_DOWN or ACTION_UP.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.ixvatro.common.map.IMapView;
import com.ixvatro.common.map.layer.ILayer;

public class MapViewMultiTouchHandler extends MapViewTouchHandler {
	/**
	 * Time of the last ACTION_UP in milliseconds, used for the 250 ms double-tap check.
	 */
	private long lastTabEvent;
	VelocityTracker velocityTracker = null;
	/**
	 * Steps zoom levels instead of scaling: each change of more than 100 pixels from the anchored
	 * finger distance zooms one level and re-anchors.
	 */
	protected void noScalingDuringZoomGesture(MotionEvent event)
	{
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);
		double currentTouchDistance = Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
		if (touchDistance != 0) {
			if ((touchDistance-currentTouchDistance)>100)
			{
				this.getMapView().zoomOut();
				touchDistance = currentTouchDistance;
			} else if ((touchDistance-currentTouchDistance)<-100) {
				this.getMapView().zoomIn();
				touchDistance = currentTouchDistance;
			}
		}
		else {
			touchDistance = currentTouchDistance;
		}
	}
	/**
	 * Anchored finger distance in pixels; 0 means the next two-finger move only records it.
	 */
	private double touchDistance;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{
			if (velocityTracker!=null)
				velocityTracker.recycle();
			velocityTracker = VelocityTracker.obtain();
		}
		if (velocityTracker!=null)
			velocityTracker.addMovement(event);
		IMapView mapView = this.getMapView();
		PointF lastPoint = getPreviousTouchPoint();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mapView.setHasMoved(false);
			currentScaleFactor = 1;
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// double tap zooms in
			if (System.currentTimeMillis()-lastTabEvent<250)
				this.getMapView().zoomInToLocation(event.getX(),event.getY());
			// (-1, -1) means no previous point, so the next move records a position instead of
			// panning by a jump.
			getPreviousTouchPoint().set(-1.0f, -1.0f);
			for(ILayer layer : mapView.getLayers())
			  layer.setMoving(false);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			mapView.setHasMoved(false);
			touchDistance = 0;
			lastTabEvent = System.currentTimeMillis();
			if (velocityTracker!=null)
			{
				// Units of 1000 give pixels per second, capped at 1000; above 600 on either axis a
				// fling starts.
				velocityTracker.computeCurrentVelocity(1000, 1000);
				float velX = velocityTracker.getXVelocity();
				float velY = velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				Log.v("MapViewMultiTouchHandler","x,y "+velX + "," + velY);
				if (Math.abs(velX)>600 || Math.abs(velY)>600)
				{
					mapView.fling(velX, velY);
					Log.v("MapViewMultiTouchHandler","FLING velocity x,y "+velX + "," + velY);
				}
			}
			// a finished pinch gesture zooms by one level and resets the preview scaling
			if (currentScaleFactor != 1.0)
			{
				// Only a preview scale past 1.3 or below 0.7 changes the level; otherwise the view
				// just snaps back when setScaleFactor(-1.0) clears the preview.
				if (currentScaleFactor > 1.3)
					this.getMapView().zoomIn();
				if (currentScaleFactor < 0.7)
					this.getMapView().zoomOut();
				this.getMapView().setScaleFactor(-1.0);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && !(event.getPointerCount()==2))
		{
			mapView.setHasMoved(true);
			for(ILayer layer : mapView.getLayers())
				  layer.setMoving(true);

			float moveLatitudeInPixels = 0;
			float moveLongitudeInPixels = 0;
			// The view moves opposite to the finger: a finger moving 30 pixels right gives -30 on
			// x.
			if ((lastPoint.x!=-1.0f && lastPoint.y!=-1.0f))
			{
				moveLongitudeInPixels = 0 - event.getX() + lastPoint.x;
				moveLatitudeInPixels = 0 - event.getY() + lastPoint.y;
				mapView.moveViewByPixels(moveLongitudeInPixels,moveLatitudeInPixels);
			}
			lastPoint.set(event.getX(),event.getY());
			mapView.postInvalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && (event.getPointerCount()==2))	
		{
			scalingDuringZoomGesture(event);
			// Clearing the point here keeps a return to one finger from panning by the gap between
			// the fingers.
			lastPoint.set(-1.0f, -1.0f);
		}
		return true;
	}
	float currentScaleFactor = 1;
	protected void scalingDuringZoomGesture(MotionEvent event)
	{
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);
		double currentTouchDistance = Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
		if (touchDistance != 0) {
			// Anchored at 400 pixels and now at 480, a factor of 1 becomes 1 - 0.0025 * (400 -
			// 480) = 1.2. The anchor moves only after a change of over 100 pixels, so each move
			// event adds the whole difference from it again.
			currentScaleFactor = (float) (currentScaleFactor - 0.0025*(touchDistance-currentTouchDistance));
				if (currentScaleFactor > 2.0f)
					currentScaleFactor = 2.0f;
				if (currentScaleFactor < 0.5)
					currentScaleFactor = 0.5f;
			this.getMapView().setScaleFactor(currentScaleFactor);
			if ((touchDistance-currentTouchDistance)>100)
			{
				touchDistance = currentTouchDistance;
			} else if ((touchDistance-currentTouchDistance)<-100) {
				touchDistance = currentTouchDistance;
			}
		}
		else {
			touchDistance = currentTouchDistance;
		}
	}
}
