package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.efa.basic.Odv;

/**
 * Base of the map's layers: visibility, size, rotation about a centre, the pinch preview scale and
 * the repaint flag, and the conversion between map units and the layer's screen pixels. A point
 * (x, y) is drawn at rotationCenter + rotated((x, y) - center) · factor, rotated by minus the map
 * rotation like the tiles (TiledLayer turns its canvas by -rotation). By default a layer keeps the
 * centre and zoom level of the last updateViewport and takes no touches.
 */
public abstract class RotatableLayer implements ILayer {

	protected MapConfiguration config;
	protected int rotationCenterX;
	protected int rotationCenterY;
	/** The pinch preview's scale, -1 for none. */
	protected float scaleFactor = -1;
	protected int viewScreenWidth;
	protected int viewScreenHeight;

	private float rotation = 0;
	private boolean visible = true;
	private volatile boolean needsRepaint = true;
	private View repaintTarget;
	private final Odv center = new Odv();
	private int zoomlevel = 0;

	public RotatableLayer(MapConfiguration config) {
		this.config = config;
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		synchronized (this.center) {
			this.center.setCoords(center.getCoordX(), center.getCoordY());
		}
		this.zoomlevel = zoomlevel;
		setNeedsRepaint(true);
	}

	/**
	 * The centre of the layer in map units.
	 */
	public Odv getCenter() {
		synchronized (center) {
			return new Odv(center.getCoordX(), center.getCoordY());
		}
	}

	protected int getZoomlevel() {
		return zoomlevel;
	}

	/**
	 * Pixels per map unit at the current zoom level.
	 */
	protected double getFactorX() {
		return pixelsPerUnit(zoomlevel, true);
	}

	protected double getFactorY() {
		return pixelsPerUnit(zoomlevel, false);
	}

	public int getWidth() {
		return viewScreenWidth;
	}

	public int getHeight() {
		return viewScreenHeight;
	}

	void onNewMapConfig() {
		setNeedsRepaint(true);
	}

	@Override
	public void drawTooltips(Canvas c) {
	}

	@Override
	public void setMoving(boolean moving) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void reset() {
	}

	/**
	 * x of the pixel offset (dx, dy) turned by minus rotation degrees (screen axes, y down).
	 */
	public static double getRotatedX(double dx, double dy, float rotation) {
		double r = Math.toRadians(rotation);
		return dx * Math.cos(r) + dy * Math.sin(r);
	}

	public static double getRotatedY(double dx, double dy, float rotation) {
		double r = Math.toRadians(rotation);
		return -dx * Math.sin(r) + dy * Math.cos(r);
	}

	/**
	 * Screen pixel of the map point (x, y), into out[0], out[1].
	 */
	protected void toScreen(double x, double y, float[] out) {
		Odv center = getCenter();
		double dx = (x - center.getCoordX()) * getFactorX();
		double dy = (y - center.getCoordY()) * getFactorY();
		double scale = scaleFactor == -1 ? 1 : scaleFactor;
		out[0] = (float) (rotationCenterX + scale * getRotatedX(dx, dy, rotation));
		out[1] = (float) (rotationCenterY + scale * getRotatedY(dx, dy, rotation));
	}

	/**
	 * The map point under the screen pixel (px, py).
	 */
	protected Odv toWorld(float px, float py) {
		Odv center = getCenter();
		double scale = scaleFactor == -1 ? 1 : scaleFactor;
		double sx = (px - rotationCenterX) / scale, sy = (py - rotationCenterY) / scale;
		return new Odv(center.getCoordX() + getRotatedX(sx, sy, -rotation) / getFactorX(),
				center.getCoordY() + getRotatedY(sx, sy, -rotation) / getFactorY());
	}

	/**
	 * Pixels per map unit along X (or Y) at a zoom level of the configuration; 1 without one.
	 */
	protected double pixelsPerUnit(int zoomlevel, boolean alongX) {
		MapConfiguration c = config;
		MapConfiguration.ZoomlevelConfiguration zoom = c == null ? null : c.getZoomlevel(zoomlevel);
		if (zoom == null)
			return 1;
		return alongX ? zoom.getPixelToWorldFactorX() : zoom.getPixelToWorldFactorY();
	}

	public void setMapConfig(MapConfiguration config) {
		this.config = config;
		onNewMapConfig();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		setNeedsRepaint(true);
	}

	@Override
	public void setScaleFactor(float factor) {
		scaleFactor = factor;
		setNeedsRepaint(true);
	}

	@Override
	public void setSize(int width, int height) {
		viewScreenWidth = width;
		viewScreenHeight = height;
	}

	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;
		setNeedsRepaint(true);
	}

	public float getRotation() {
		return rotation;
	}

	@Override
	public void setRotationCenter(int rotationCenterX, int rotationCenterY) {
		this.rotationCenterX = rotationCenterX;
		this.rotationCenterY = rotationCenterY;
	}

	@Override
	public boolean needsRepaint() {
		return needsRepaint;
	}

	@Override
	public void setNeedsRepaint() {
		setNeedsRepaint(true);
	}

	/**
	 * A layer that needs repainting has its view redrawn.
	 */
	public void setNeedsRepaint(boolean needsRepaint) {
		this.needsRepaint = needsRepaint;
		View target = repaintTarget;
		if (needsRepaint && target != null)
			target.postInvalidate();
	}

	/**
	 * The view that shows this layer; the map view sets it.
	 */
	public void setRepaintTarget(View view) {
		repaintTarget = view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
	}
}
