package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map: a view that holds the centre (in map units), the zoom level, the rotation and the
 * layers, draws the layers in list order (tiles first) and then their tooltips, and hands touches
 * to the gesture detector, to the layers from the top down and, unless a layer took them, to the
 * touch handler that pans and zooms. Centre, zoom and layers may be changed from any thread.
 */
public class MapSurfaceView extends View implements IMapView, MainLoop.HeartbeatListener {

	/**
	 * Told of a long press on the free map.
	 */
	public interface ContextMenuListener {
		/**
		 * @param location the pressed point in map units
		 * @param mapLeft map X of the view's left edge
		 * @param mapTop map Y of the view's top edge
		 * @return true when the press was handled
		 */
		boolean onContextMenuShown(MapSurfaceView mapView, Odv location, double mapLeft, double mapTop);
	}

	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();
	private final Set<RotatableLayer> sizedLayers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<RotatableLayer, Boolean>()));
	private volatile MapConfiguration config;
	private double centerX, centerY;
	private volatile int zoomlevel = 0;
	private volatile float rotation = 0;
	private volatile boolean rotationOn = false;
	private volatile boolean navigationMode = false;
	private volatile boolean running = true;
	private boolean hasMoved = false;
	private GestureDetector gestureDetector;
	private ContextMenuListener contextMenuListener;
	private MapViewTouchHandler touchHandler;
	private float flingX, flingY;

	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			// 16 ms steps, slowing down by a tenth each step until below 50 px/s.
			moveViewByPixels(-flingX * 0.016f, -flingY * 0.016f);
			flingX *= 0.9f;
			flingY *= 0.9f;
			if (Math.abs(flingX) > 50 || Math.abs(flingY) > 50)
				postDelayed(this, 16);
		}
	};

	/**
	 * @param initTouchHandler pan and zoom by touch at once (else initTouchHandler() does it)
	 */
	public MapSurfaceView(Context context, MapConfiguration config, boolean initTouchHandler) {
		super(context);
		this.config = config;
		if (initTouchHandler)
			initTouchHandler();
	}

	public MapSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initTouchHandler() {
		touchHandler = new MapViewMultiTouchHandler();
		touchHandler.setMapView(this);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setContextMenuListener(ContextMenuListener listener) {
		this.contextMenuListener = listener;
	}

	public ContextMenuListener getContextMenuListener() {
		return contextMenuListener;
	}

	// --- layers

	@Override
	public List<RotatableLayer> getLayers() {
		return layers;
	}

	public boolean hasLayers() {
		return !layers.isEmpty();
	}

	public void addLayer(RotatableLayer layer) {
		layers.add(layer);
		updateAllLayers();
	}

	public void addLayer(int index, RotatableLayer layer) {
		layers.add(index, layer);
		updateAllLayers();
	}

	public void removeLayer(RotatableLayer layer) {
		layers.remove(layer);
		postInvalidate();
	}

	/**
	 * Gives every layer the view's size, rotation, centre and zoom level, and redraws.
	 */
	public void updateAllLayers() {
		Odv center = getCenter();
		int w = getWidth(), h = getHeight();
		for (RotatableLayer layer : layers) {
			layer.setRepaintTarget(this);
			if (w > 0 && h > 0) {
				// also after a map type switch that read the size before layout (CycleMap)
				layer.setRotationCenter(w / 2, h / 2);
				if (sizedLayers.add(layer))
					layer.setSize(w, h);
			}
			layer.setRotation(rotation);
			layer.updateViewport(center, zoomlevel);
		}
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		sizedLayers.clear();
		updateAllLayers();
	}

	// --- configuration and viewport

	public MapConfiguration getMapConfiguration() {
		return config;
	}

	@Override
	public MapConfiguration getConfig() {
		return config;
	}

	public void setMapConfiguration(MapConfiguration config) {
		this.config = config;
	}

	public synchronized Odv getCenter() {
		return new Odv(centerX, centerY);
	}

	@Override
	public int getZoomlevel() {
		return zoomlevel;
	}

	/**
	 * Sets the zoom level, kept within the configuration's levels.
	 */
	public void setZoomlevel(int zoomlevel) {
		this.zoomlevel = clampZoomlevel(zoomlevel);
		updateAllLayers();
	}

	private int clampZoomlevel(int z) {
		MapConfiguration c = config;
		if (c == null || c.getNumberOfZoomlevels() == 0)
			return z;
		List<Integer> levels = new ArrayList<Integer>(c.getZoomlevels().keySet());
		return Math.max(levels.get(0), Math.min(levels.get(levels.size() - 1), z));
	}

	/**
	 * Centres the map on (x, y) in map units.
	 * 
	 * @return false, leaving the map as it is, when the point lies outside the map
	 */
	public boolean setViewport(double x, double y) {
		return setViewport(x, y, zoomlevel);
	}

	public boolean setViewport(double x, double y, int zoomlevel) {
		int z = clampZoomlevel(zoomlevel);
		if (!isOnMap(x, y, z))
			return false;
		synchronized (this) {
			centerX = x;
			centerY = y;
			this.zoomlevel = z;
		}
		updateAllLayers();
		return true;
	}

	public void setViewport(Odv center) {
		setViewport(center.getCoordX(), center.getCoordY());
	}

	private boolean isOnMap(double x, double y, int z) {
		MapConfiguration c = config;
		MapConfiguration.ZoomlevelConfiguration zoom = c == null ? null : c.getZoomlevel(z);
		if (zoom == null)
			return true;
		return x >= zoom.realOffsetX && x <= zoom.realOffsetX + zoom.realWidth && y >= zoom.realOffsetY
				&& y <= zoom.realOffsetY + zoom.realHeight;
	}

	private double factor() {
		MapConfiguration c = config;
		MapConfiguration.ZoomlevelConfiguration zoom = c == null ? null : c.getZoomlevel(zoomlevel);
		return zoom == null ? 1 : zoom.getPixelToWorldFactorX();
	}

	/**
	 * The map point under a pixel of the view.
	 */
	public Odv screenToWorld(float x, float y) {
		double dx = x - getWidth() / 2, dy = y - getHeight() / 2, f = factor();
		Odv center = getCenter();
		return new Odv(center.getCoordX() + RotatableLayer.getRotatedX(dx, dy, -rotation) / f,
				center.getCoordY() + RotatableLayer.getRotatedY(dx, dy, -rotation) / f);
	}

	@Override
	public void moveView(double dx, double dy) {
		synchronized (this) {
			centerX += dx;
			centerY += dy;
		}
		updateAllLayers();
	}

	/**
	 * Moves the centre by a distance in screen pixels (turned back by the map's rotation).
	 */
	@Override
	public void moveViewByPixels(double dx, double dy) {
		double f = factor();
		moveView(RotatableLayer.getRotatedX(dx, dy, -rotation) / f, RotatableLayer.getRotatedY(dx, dy, -rotation) / f);
	}

	@Override
	public void zoomIn() {
		MapConfiguration c = config;
		if (c != null && c.getZoomlevel(zoomlevel + 1) != null)
			setZoomlevel(zoomlevel + 1);
	}

	@Override
	public void zoomOut() {
		MapConfiguration c = config;
		if (c != null && c.getZoomlevel(zoomlevel - 1) != null)
			setZoomlevel(zoomlevel - 1);
	}

	/**
	 * Centres on the pixel's map point and zooms in.
	 */
	@Override
	public void zoomInToLocation(float x, float y) {
		Odv p = screenToWorld(x, y);
		synchronized (this) {
			centerX = p.getCoordX();
			centerY = p.getCoordY();
		}
		zoomIn();
		updateAllLayers();
	}

	/**
	 * Centres on the point, at least at the interchange zoom level.
	 */
	public void zoomToPoint(double x, double y) {
		setViewport(x, y, Math.max(zoomlevel, AppConfig.getInstance().Map_DefaultZoomlevelInterchange));
	}

	public void zoomToRoute(Trip trip) {
		zoomToRoute(trip, getWidth(), getHeight());
	}

	/**
	 * Centres on the trip at the closest zoom level at which its bounding box fits width × height
	 * pixels, else at the farthest level.
	 */
	public void zoomToRoute(Trip trip, int width, int height) {
		Rect bb = trip.getBoundingBox();
		MapConfiguration c = config;
		if (bb == null || c == null || c.getNumberOfZoomlevels() == 0)
			return;
		List<Integer> levels = new ArrayList<Integer>(c.getZoomlevels().keySet());
		int fitting = levels.get(0);
		for (int i = levels.size() - 1; i >= 0; i--) {
			MapConfiguration.ZoomlevelConfiguration zoom = c.getZoomlevel(levels.get(i));
			if (bb.width() * zoom.getPixelToWorldFactorX() < width && bb.height() * zoom.getPixelToWorldFactorY() < height) {
				fitting = levels.get(i);
				break;
			}
		}
		setViewport(bb.exactCenterX(), bb.exactCenterY(), fitting);
	}

	@Override
	public void fling(float velocityX, float velocityY) {
		flingX = velocityX;
		flingY = velocityY;
		removeCallbacks(flingStep);
		post(flingStep);
	}

	@Override
	public void setScaleFactor(double factor) {
		for (RotatableLayer layer : layers)
			layer.setScaleFactor((float) factor);
		postInvalidate();
	}

	@Override
	public boolean hasMoved() {
		return hasMoved;
	}

	@Override
	public void setHasMoved(boolean hasMoved) {
		this.hasMoved = hasMoved;
	}

	// --- rotation and modes

	/**
	 * The map's rotation in degrees (not the view's own).
	 */
	@Override
	public float getRotation() {
		return rotation;
	}

	@Override
	public boolean isMapRotationEnabled() {
		return rotationOn;
	}

	/**
	 * turnRotationOn or turnRotationOff: a switch of the map type keeps the rotation chosen.
	 */
	public void setMapRotationEnabled(boolean enabled) {
		if (enabled)
			turnRotationOn();
		else
			turnRotationOff();
	}

	/**
	 * Lets setMapRotation turn the map (heading up).
	 */
	public void turnRotationOn() {
		rotationOn = true;
	}

	/**
	 * North up again.
	 */
	public void turnRotationOff() {
		rotationOn = false;
		applyRotation(0);
	}

	public void setMapRotation(float degrees) {
		if (isMapRotationEnabled())
			applyRotation(degrees);
	}

	private void applyRotation(float degrees) {
		rotation = degrees;
		updateAllLayers();
	}

	/**
	 * While navigating, the route guidance moves the map and touches pan or zoom nothing; the
	 * layers still take taps.
	 */
	public void setNavigationMode(boolean enabled) {
		navigationMode = enabled;
	}

	// --- life cycle and drawing

	public void pauseDrawing() {
		running = false;
	}

	public void resumeDrawing() {
		running = true;
		postInvalidate();
	}

	public boolean isRunning() {
		return running;
	}

	public void onPause() {
		removeCallbacks(flingStep);
	}

	public void onResume() {
		updateAllLayers();
	}

	/**
	 * Drops the tiles held in memory; they are loaded again when drawn.
	 */
	public void freeMemory() {
		for (RotatableLayer layer : layers) {
			if (layer instanceof TiledLayer)
				layer.reset();
		}
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		for (ILayer layer : layers)
			layer.onHeartbeat(sinceLastHeartbeat);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!running)
			return;
		for (RotatableLayer layer : layers) {
			layer.setRepaintTarget(this);
			if (layer.isVisible()) {
				layer.setNeedsRepaint(false);
				layer.drawLayer(canvas);
			}
		}
		for (RotatableLayer layer : layers) {
			if (layer.isVisible())
				layer.drawTooltips(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean moved = hasMoved;
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		boolean consumed = false;
		for (int i = layers.size() - 1; i >= 0 && !consumed; i--) {
			RotatableLayer layer = layers.get(i);
			consumed = layer.isVisible() && layer.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (touchHandler != null) {
			if (!consumed && !navigationMode)
				touchHandler.onTouchEvent(event);
			else if (end)
				// the handler missed the end of this gesture: the next one starts afresh
				touchHandler.getPreviousTouchPoint().set(-1.0f, -1.0f);
		}
		if (action == MotionEvent.ACTION_UP && !consumed && !moved)
			performClick();
		return true;
	}
}
