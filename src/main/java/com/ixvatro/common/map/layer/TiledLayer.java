package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;

import java.util.HashMap;

public class TiledLayer extends RotatableLayer {
	protected final TileManager tileManager;

	protected int viewWidth;
	protected int viewHeight;

	private Matrix canvasMatrix;
	/** The current center of this layer, relative to last updateViewport call. */
	protected final Odv center;
	/** the current zoom level for this layer */
	protected int currentZoomlevel = 0;
	protected int previousZoomlevel = -1;

	protected int layerWidth;
	protected int layerHeight;
	/** The currently displayed tiles (not necessarily the drawn tiles!). */
	private final Rect tileArea = new Rect();
	/**
	 * The location of the origin({@link #center}) relative to the origin of the
	 * view/ screen.
	 */
	private int pixelOriginOffsetX, pixelOriginOffsetY;

	/**
	 * The paint used when drawing tiles.
	 */
	protected final Paint paint = new Paint();
	/** If fade-in is enabled. */
	protected boolean fadeInEffectEnabled = true;
	/** The rect representing the bitmap of a tile. */
	private final Rect tileSourceRect = new Rect(0, 0, 1, 1);
	/** The rect representing the area on the surface where the tile is drawn. */
	private final Rect tileDestRect = new Rect(0, 0, 1, 1);
	/** The alpha for drawing each tile, keyed by tile key. */
	private final HashMap<String, Integer> tileAlphas = new HashMap<String, Integer>();
	/** The (system) time the {@link #drawLayer(Canvas)} last finished. */
	private long timeStampLastDraw;
	private boolean alphaNeedsRepainting;
	/** If the canvas should be cleared before drawing (true by default) */
	private boolean clearBeforeDrawing = true;
	private final View parentView;
	private String mapType;

	/**
	 * Finds out which tiles are visible around the given center and stores
	 * the indexes of the outermost tiles in r.
	 * 
	 * @param r
	 *            r stores the indexes of top-, left-, right-, and bottommost
	 *            tile
	 * @param center
	 *            the odv, expressed in world-coordinates
	 * @param width
	 * @param height
	 * @param config
	 *            the current zoom level
	 */
	public static void calculateDisplayedTiles(Rect r, Odv center, int width,
			int height, MapConfiguration.ZoomlevelConfiguration config) {
		int tileLeft, tileRight, tileTop, tileBottom;

		// Viewport size converted from pixels into world units.
		double viewPortWidthInTileCoords = width
				/ config.getPixelToWorldFactorX();
		double viewPortHeightInTileCoords = height
				/ config.getPixelToWorldFactorY();

		double realLeft = center.getCoordX() - (viewPortWidthInTileCoords / 2);
		double realRight = center.getCoordX() + (viewPortWidthInTileCoords / 2);
		double realTop = center.getCoordY() - (viewPortHeightInTileCoords / 2);
		double realBottom = center.getCoordY()
				+ (viewPortHeightInTileCoords / 2);

		// The int cast truncates toward zero, so a fraction like 2.5 tile widths maps to tile 2.
		// Left and top are only clamped below and right and bottom only above, so a center far
		// outside the grid can give left > right, and drawLayer then draws no tiles.
		tileLeft = (int) ((realLeft - config.realOffsetX) / config
				.getRealTileWidth());
		tileLeft = tileLeft < 0 ? 0 : tileLeft;
		tileRight = (int) ((realRight - config.realOffsetX) / config
				.getRealTileWidth());
		tileRight = tileRight >= config.numberOfTilesX ? config.numberOfTilesX - 1
				: tileRight;
		tileTop = (int) ((realTop - config.realOffsetY) / config
				.getRealTileHeight());
		tileTop = tileTop < 0 ? 0 : tileTop;
		tileBottom = (int) ((realBottom - config.realOffsetY) / config
				.getRealTileHeight());
		tileBottom = tileBottom >= config.numberOfTilesY ? config.numberOfTilesY - 1
				: tileBottom;

		r.left = tileLeft;
		r.right = tileRight;
		r.top = tileTop;
		r.bottom = tileBottom;
	}

	/**
	 * Creates a tiled layer using the given config (and the tiles provided by
	 * the tilecache), using the default "map" type of tiles.
	 * 
	 * @param context
	 *            the context
	 * @param view
	 *            the view
	 * @param config
	 *            the map config (meta data)
	 * @param urlSchema
	 *            the base url for the tiles
	 * @param urlPrefix
	 *            the extension of the tiles
	 */
	public TiledLayer(Context context, View view, MapConfiguration config,
			String urlSchema, String urlPrefix, boolean fadeInEffect) {
		this(context, view, config, urlSchema, urlPrefix, false, "map", fadeInEffect);
	}

	/**
	 * Creates a tiled layer using the given config (and the tiles provided by
	 * the tilecache), with the file cache enabled.
	 * 
	 * @param context
	 *            the context
	 * @param view
	 *            the view
	 * @param config
	 *            the map config (meta data)
	 * @param urlSchema
	 *            the base url for the tiles
	 * @param urlPrefix
	 *            the extension of the tiles
	 */
	public TiledLayer(Context context, View view, MapConfiguration config,
			String urlSchema, String urlPrefix, boolean useSharedFileSystem,
			String charType, boolean fadeInEffect) {
		this(context, view, config, urlSchema, urlPrefix, useSharedFileSystem,
				charType, fadeInEffect, true);
	}

	public TiledLayer(Context context, View view, MapConfiguration config,
			String urlSchema, String urlPrefix, boolean useSharedFileSystem,
			String charType, boolean fadeInEffect, boolean fileCacheEnabled) {
		super(config);
		mapType = charType;
		parentView = view;
		tileManager = new TileManager(context, urlSchema, urlPrefix, this,
				useSharedFileSystem, charType, fileCacheEnabled);
		center = new Odv();
		fadeInEffectEnabled = fadeInEffect;
	}

	@Override
	public synchronized void drawLayer(Canvas canvas) {
		if (canvas != null && config != null) {

			MapConfiguration.ZoomlevelConfiguration zoom = config
					.getZoomlevel(currentZoomlevel);
			// nothing to draw without a configuration for this zoom level
			if (zoom == null)
				return;

			// previousZoomlevel only marks a zoom until the next draw.
			if (previousZoomlevel >= 0) {
				previousZoomlevel = -1;
			}
			alphaNeedsRepainting = false;

			// The rotation matrix is confined to this layer by the matching restore.
			canvas.save();

			updateCanvasMatrix(canvas, viewHeight, rotationCenterX,
					rotationCenterY, getRotation());
			canvas.setMatrix(canvasMatrix);

			setNeedsRepaint(false);
			// Both bounds are inclusive, hence the +1.
			int horizontalTileAmount = tileArea.right - tileArea.left + 1;
			int verticalTileAmount = tileArea.bottom - tileArea.top + 1;

			// Source rect is reset to the bitmap size per tile because previews and tiles may
			// differ in size; both are scaled into the destination rect.
			tileSourceRect.left = 0;
			tileSourceRect.right = zoom.tilePixelWidth;
			tileSourceRect.top = 0;
			tileSourceRect.bottom = zoom.tilePixelHeight;

			tileDestRect.left = 0;
			tileDestRect.right = zoom.tilePixelWidth;
			tileDestRect.top = 0;
			tileDestRect.bottom = zoom.tilePixelHeight;

			if (clearBeforeDrawing) {
				int bgColor = AppConfig.getInstance().Map_TiledLayer_BackgroundColor;

				// mapType must be non-null when clearing is enabled.
				if (mapType.equals("sat"))
					bgColor = AppConfig.getInstance().Map_TiledLayer_Satellite_BackgroundColor;
				else if (mapType.equals("hyb"))
					bgColor = AppConfig.getInstance().Map_TiledLayer_Hybrid_BackgroundColor;
				canvas.drawColor(bgColor);
			}
			// Screen position of the top-left corner of the first tile: view center plus the
			// offset from updateViewport.
			int offsetX = viewWidth / 2 + pixelOriginOffsetX, offsetY = viewHeight
					/ 2 + pixelOriginOffsetY;

			for (int x = 0; x < horizontalTileAmount; x++) {
				int curTileX = tileArea.left + x;
				for (int y = 0; y < verticalTileAmount; y++) {
					int curTileY = tileArea.top + y;
					// Key format is row_column_zoom, shared with the tile manager, previews and
					// tileAlphas.
					String key = curTileY + "_" + curTileX + "_"
							+ currentZoomlevel;

					tileDestRect.left = offsetX + x * zoom.tilePixelWidth;
					tileDestRect.right = tileDestRect.left
							+ zoom.tilePixelWidth;
					tileDestRect.top = offsetY + y * zoom.tilePixelHeight;
					tileDestRect.bottom = tileDestRect.top
							+ zoom.tilePixelHeight;

					paint.setAlpha(255);

					// see if we have a preview
					Bitmap preview;
					if ((preview = tileManager.getTilePreview(key)) != null) {
						tileSourceRect.right = preview.getWidth();
						tileSourceRect.bottom = preview.getHeight();
						// A failed draw is logged and the loop continues with the remaining tiles.
						try {
							canvas.drawBitmap(preview, tileSourceRect,
									tileDestRect, paint);
						} catch (RuntimeException e) {
							MDVLogger.e("TiledLayer",
									"Oops, drawing of preview failed: " + key);
						}
					}

					Bitmap bitmap;
					if ((bitmap = tileManager.getTileAsynchronously(key, false)) != null) {
						tileSourceRect.right = bitmap.getWidth();
						tileSourceRect.bottom = bitmap.getHeight();

						int alpha = 255;
						// Tiles with a preview underneath are drawn opaque at once, so only tiles
						// appearing over the bare background fade in.
						if (fadeInEffectEnabled && preview == null) {
							if (tileAlphas.containsKey(key)) {
								alpha = tileAlphas.get(key);
							} else {
								alpha = 0;
							}
							if (alpha < 255) {
								// The fade raises alpha by one step per elapsed millisecond since
								// the last draw, so a tile reaches full opacity after about 255
								// ms; e.g. 100 ms between frames takes it from 0 to 100. On the
								// first draw the timestamp is still 0, so the tile jumps straight
								// to 255.
								alpha += System.currentTimeMillis()
										- timeStampLastDraw;
								alpha = alpha > 255 ? 255 : alpha;
								tileAlphas.put(key, alpha);
								alphaNeedsRepainting = true;
							}
						}

						paint.setAlpha(alpha);

						// Once a tile is fully opaque its preview is no longer needed and is
						// dropped.
						if (!fadeInEffectEnabled || alpha >= 255) {
							tileManager.clearPreview(key);
							paint.setAlpha(255);
							tileAlphas.put(key, 255);
						}

						try {
							canvas.drawBitmap(bitmap, tileSourceRect,
									tileDestRect, paint);
						} catch (RuntimeException e) {
							MDVLogger.e("TiledLayer",
									"Oops, drawing of bitmap failed: " + key);
						}
					} else {
						// A missing bitmap resets its alpha, so the tile fades in again once it
						// arrives.
						tileAlphas.put(key, 0);
					}
				}
			}

			canvas.restore();

			// Taken after the loop; the next frame's fade step is measured from here.
			timeStampLastDraw = System.currentTimeMillis();

			// Keeps requesting repaints while any tile is still fading, so the animation continues
			// without other triggers.
			if (alphaNeedsRepainting) {
				setNeedsRepaint(true);
			}
		}
	}

	@Override
	public void drawTooltips(Canvas c) {

	}

	@Override
	public Odv getCenter() {
		return center;
	}

	public MapConfiguration getConfig() {
		return config;
	}

	@Override
	protected double getFactorX() {
		return 0;
	}

	@Override
	protected double getFactorY() {
		return 0;
	}

	@Override
	public int getHeight() {
		return layerHeight;
	}

	@Override
	public int getWidth() {
		return layerWidth;
	}

	protected boolean isClearBeforeDrawing() {
		return clearBeforeDrawing;
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
	}

	@Override
	void onNewMapConfig() {

	}

	/**
	 * A TiledLayer does not deal with touch-events by itself!
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return false;
	}

	public void removeCaches() {
		tileManager.removeCaches();
	}

	@Override
	public void reset() {
		tileManager.reset();
	}

	public void setAppContext(Context context) {
		if (tileManager != null) {
			tileManager.setContext(context);
		}
	}

	protected void setClearBeforeDrawing(boolean clearBeforeDrawing) {
		this.clearBeforeDrawing = clearBeforeDrawing;
	}

	@Override
	public void setMoving(boolean isMoving) {

	}

	@Override
	public void setNeedsRepaint() {
		setNeedsRepaint(true);
	}

	@Override
	public void setRotation(float rotation) {
		super.setRotation(rotation);

		updateViewport(getCenter(), currentZoomlevel);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		viewWidth = width;
		viewHeight = height;
		// the layer is sized to the view's diagonal
		layerWidth = width;
		layerHeight = height;
		// The layer becomes a square with side equal to the view diagonal, so a rotated view never
		// shows uncovered corners. E.g. 480x800 gives sqrt(870400), truncated to 932.
		int max = (int) Math.sqrt(layerWidth * layerWidth + layerHeight
				* layerHeight);
		layerWidth = max;
		layerHeight = max;

		/*
		 * update the center of this view by calling updateViewport and using
		 * the current center and zoom of this map
		 */
		updateViewport(center, currentZoomlevel);

		MDVLogger.v("TiledLayer", "Setting draw area to size " + layerWidth
				+ "x" + layerHeight);
	}

	protected void updateCanvasMatrix(Canvas canvas, int viewHeight,
			int centerOfRotationX, int centerOfRotationY, float rotation) {
		canvasMatrix = canvas.getMatrix();
		int yOff = 0;

		float[] v = new float[9];
		canvasMatrix.getValues(v);

		// A vertical translation on the incoming canvas shifts the rotation pivot by the
		// difference between the space above and below the view. E.g. canvas height 1000,
		// translate 150, view height 800: below is 50, so yOff is 100.
		if (v[Matrix.MTRANS_Y] != 0) {
			int belowY = (int) (canvas.getHeight() - v[Matrix.MTRANS_Y] - viewHeight);
			yOff = (int) (v[Matrix.MTRANS_Y] - belowY);
		}

		// Pivot moved to the origin, rotated, then moved back, so the rotation happens about the
		// (shifted) rotation center.
		canvasMatrix.preTranslate(-centerOfRotationX, -(centerOfRotationY
				+ yOff));
		canvasMatrix.postRotate(-rotation);
		canvasMatrix.postTranslate(centerOfRotationX, centerOfRotationY + yOff);

		// -1 means no scaling; the scale pivot does not include yOff.
		if (scaleFactor != -1) {
			canvasMatrix.postScale(scaleFactor, scaleFactor, centerOfRotationX,
					centerOfRotationY);
		}
	}

	/**
	 * Updates the viewport, specifically the {@link #center} and
	 * {@link #currentZoomlevel}.
	 * <p>
	 * This can be done in two ways: 1. zooming and 2. panning.
	 * <p>
	 * When zooming, previews are generated from the old zoom level and pending
	 * requests are cleared. In both cases the center, the displayed tiles and
	 * the pixel offset of the tile grid are updated.
	 * 
	 * @param center
	 *            the center of the view expressed in world coordinates
	 * @param zoomlevel
	 *            the new zoom level
	 */
	@Override
	public synchronized void updateViewport(Odv center, int zoomlevel) {
		if (config == null) {
			MDVLogger.d("TiledLayer", "config == null");
			return;
		}

		if (center == null || zoomlevel < 0) {
			return;
		}

		System.currentTimeMillis();

		// Check if this a zoom level change or just movement.
		boolean zooming = currentZoomlevel != zoomlevel;
		MapConfiguration.ZoomlevelConfiguration zoom = null;

		// No need to update if we do not have the data.
		if ((zoom = config.getZoomlevel(zoomlevel)) == null) {
			MDVLogger.d("TiledLayer", "zoom == null for zoomlevel "
					+ zoomlevel);
			return;
		}

		// When rotated, the square layer size is used for tile selection so the rotated corners
		// are covered.
		int viewScreenWidth = getRotation() == 0 ? this.viewScreenWidth
				: getWidth();
		int viewScreenHeight = getRotation() == 0 ? this.viewScreenHeight
				: getHeight();

		// Calculate the displayed tiles.
		TiledLayer.calculateDisplayedTiles(tileArea, center, viewScreenWidth,
				viewScreenHeight, zoom);

		// Previews are generated from the old zoom level before currentZoomlevel is overwritten
		// below, and before the tile manager is reset.
		if (zooming) {
			// make sure we don't draw any alphas from now on...
			tileAlphas.clear();

			// We just zoomed, so use the old zoom level.
			MapConfiguration.ZoomlevelConfiguration old = config
					.getZoomlevel(currentZoomlevel);

			// Generate the previews.
			tileManager.generateTilePreviews(center, old, zoom, getRotation(),
					viewScreenWidth, viewScreenHeight);

			// Pending requests belong to the old zoom level.
			RequestManager.getInstance().clearQueue();

			// Clear all the things.
			tileManager.clearQueue();
			tileManager.reset();

			previousZoomlevel = currentZoomlevel;
		}

		// The coordinates are copied into this layer's own Odv rather than keeping the caller's
		// object.
		this.center.setCoords(center.getCoordX(), center.getCoordY());

		currentZoomlevel = zoomlevel;

		/*
		 * Now to calculate the displacement of the tiled layer from the origin
		 * (center of the tiled layer), in screen coordinates, without rotation
		 * this is the same as "just using the screen". So to do so we find out
		 * where the first tile is and see the difference. This is then used to
		 * calculate were on the canvas we have to draw the top left corner of
		 * the top left tile.
		 */

		// First we have to convert the current real coordinates of the first
		// tile to android coordinates.
		double tileLeftReal = tileArea.left * zoom.getRealTileWidth() + zoom.realOffsetX, tileTopReal = tileArea.top
				* zoom.getRealTileHeight() + zoom.realOffsetY;
		// Pixels per world unit; e.g. 256 px tiles, 8 tiles across and a real width of 1024 give
		// 2.
		double realToAndroidFactorX = zoom.tilePixelWidth * zoom.numberOfTilesX
				/ zoom.realWidth;

		// Subtracting the old offset and adding it back leaves the offset equal to the truncated
		// pixel distance from the center to the first tile's left edge, usually negative.
		int diffX = (int) (((tileLeftReal - this.center.getCoordX()) * realToAndroidFactorX))
				- pixelOriginOffsetX;
		int diffY = (int) (((tileTopReal - this.center.getCoordY()) * zoom.getPixelToWorldFactorY()))
				- pixelOriginOffsetY;

		// Update the offset with the difference in pixelOffset.
		pixelOriginOffsetX += diffX;
		pixelOriginOffsetY += diffY;

		setNeedsRepaint();
	}
}
