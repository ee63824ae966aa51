package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tile grids of one map type, one per zoom level (higher = closer), loaded from the map
 * configuration file at the given URL: a JSON object whose "zoomlevels" array gives per level
 * "zoomlevel", "realOffsetX", "realOffsetY" (top left corner in map units), "realWidth",
 * "realHeight", "numberOfTilesX", "numberOfTilesY", "tilePixelWidth" and "tilePixelHeight".
 */
public class MapConfiguration implements IHttpListener {

	/**
	 * One zoom level: an affine grid of numberOfTilesX × numberOfTilesY tiles covering realWidth ×
	 * realHeight map units from (realOffsetX, realOffsetY), X growing east and Y south.
	 */
	public static class ZoomlevelConfiguration {
		public double realOffsetX;
		public double realOffsetY;
		public double realWidth;
		public double realHeight;
		public int numberOfTilesX;
		public int numberOfTilesY;
		/** Drawn size of a tile in pixels: the file's size times the tile scale factor. */
		public int tilePixelWidth;
		public int tilePixelHeight;
		private int fileTilePixelWidth;
		private int fileTilePixelHeight;

		public double getRealTileWidth() {
			return realWidth / numberOfTilesX;
		}

		public double getRealTileHeight() {
			return realHeight / numberOfTilesY;
		}

		/**
		 * Pixels per map unit (despite the name).
		 */
		public double getPixelToWorldFactorX() {
			return tilePixelWidth * numberOfTilesX / realWidth;
		}

		public double getPixelToWorldFactorY() {
			return tilePixelHeight * numberOfTilesY / realHeight;
		}

		private void scale(float factor) {
			tilePixelWidth = (int) (fileTilePixelWidth * factor);
			tilePixelHeight = (int) (fileTilePixelHeight * factor);
		}

		@Override
		public String toString() {
			return "(" + realOffsetX + "," + realOffsetY + " " + realWidth + "x" + realHeight + " in " + numberOfTilesX + "x"
					+ numberOfTilesY + " tiles of " + tilePixelWidth + "x" + tilePixelHeight + ")";
		}
	}

	private final String url;
	private final Runnable onLoaded;
	private volatile Map<Integer, ZoomlevelConfiguration> zoomlevels = Collections.emptyMap();
	private volatile boolean startedLoading = false;
	private float tileScaleFactor = 1.0f;

	/**
	 * @param onLoaded run on the loading thread once the zoom levels are read
	 */
	public MapConfiguration(String url, Runnable onLoaded) {
		this.url = url;
		this.onLoaded = onLoaded;
	}

	/**
	 * Fetches the configuration in the background. A failed load can be started again.
	 */
	public void startLoading(Context context) {
		startedLoading = true;
		HttpRequest.request(url, this);
	}

	public boolean hasStartedLoading() {
		return startedLoading;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		try {
			parse(request.getResponseAsString());
			if (onLoaded != null)
				onLoaded.run();
		} catch (Exception e) {
			MDVLogger.e("MapConfiguration", "Unreadable map configuration " + url, e);
			startedLoading = false;
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		MDVLogger.w("MapConfiguration", "Map configuration " + url + " not loaded: " + request.getReturnCode());
		startedLoading = false;
	}

	/**
	 * Reads the zoom levels from the configuration's text.
	 */
	void parse(String json) throws JSONException {
		JSONArray levels = new JSONObject(json).getJSONArray("zoomlevels");
		Map<Integer, ZoomlevelConfiguration> read = new TreeMap<Integer, ZoomlevelConfiguration>();
		for (int i = 0; i < levels.length(); i++) {
			JSONObject l = levels.getJSONObject(i);
			ZoomlevelConfiguration z = new ZoomlevelConfiguration();
			z.realOffsetX = l.getDouble("realOffsetX");
			z.realOffsetY = l.getDouble("realOffsetY");
			z.realWidth = l.getDouble("realWidth");
			z.realHeight = l.getDouble("realHeight");
			z.numberOfTilesX = l.getInt("numberOfTilesX");
			z.numberOfTilesY = l.getInt("numberOfTilesY");
			z.fileTilePixelWidth = l.getInt("tilePixelWidth");
			z.fileTilePixelHeight = l.getInt("tilePixelHeight");
			z.scale(tileScaleFactor);
			read.put(l.getInt("zoomlevel"), z);
		}
		zoomlevels = Collections.unmodifiableMap(read);
	}

	/**
	 * Draws tiles this many times their file size (2 on high-density screens).
	 */
	public void setTileScaleFactor(float factor) {
		tileScaleFactor = factor;
		for (ZoomlevelConfiguration z : zoomlevels.values())
			z.scale(factor);
	}

	/**
	 * The level's grid, null when the configuration has no such level.
	 */
	public ZoomlevelConfiguration getZoomlevel(int zoomlevel) {
		return zoomlevels.get(zoomlevel);
	}

	public int getNumberOfZoomlevels() {
		return zoomlevels.size();
	}

	public Map<Integer, ZoomlevelConfiguration> getZoomlevels() {
		return zoomlevels;
	}

	@Override
	public String toString() {
		return "MapConfiguration " + url + " " + zoomlevels;
	}
}
