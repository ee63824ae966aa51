package com.ixvatro.common.map.tiles;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The tiles of one map type ("map", "sat", "hyb"). A tile is asked for by its key
 * "row_column_zoomlevel": it comes from memory, else from the tile caches (the tiles of saved
 * cycle paths and offline zoom levels, then the plain cache) on a worker, else from the tile
 * server through the request queue; once it is there the layer is repainted. While zooming, the
 * tiles of the old zoom level give previews of the new one.
 * <p>
 * Offline maps: downloadMapTilesUntilZoomlevel stores whole zoom levels in the shared cache, each
 * tile linked to "zoomlevel&lt;z&gt;", and marks each finished row of the zoom level list with the
 * state preference "saved_zoomlevel&lt;row&gt;" = "true"; row i is zoom level
 * CyclePath_PersistentZoomLevels[i]. deleteOfflineMapTilesUntilZoomlevel takes those links away
 * again (tiles of saved cycle paths stay) and clears the marks.
 */
public class TileManager {

	/** Link of the offline tiles of a zoom level in the shared cache. */
	private static final String OFFLINE_LINK_PREFIX = "zoomlevel";

	private Context context;
	private final String baseUrl;
	private final String extension;
	private final TiledLayer layer;
	private final String type;
	private volatile ICache sharedCache;
	private volatile ICache fileCache;
	private final ITiletStorageFormatter formatter = new MapBrokerTileStorageFormatter();
	private final TileMemoryProvider memory = new TileMemoryProvider();
	private final Map<String, Bitmap> previews = new HashMap<String, Bitmap>();
	private final Set<String> pending = new HashSet<String>();
	private final Set<String> failed = new HashSet<String>();
	private final ThreadPoolExecutor fileLoader = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "tile-files");
					t.setDaemon(true);
					return t;
				}
			});
	private final Handler ui = new Handler(Looper.getMainLooper());
	private volatile boolean downloadAborted = false;
	private volatile boolean deletionAborted = false;

	public TileManager(Context context, String baseUrl, String extension, TiledLayer layer, boolean useSharedFileSystem,
			String type) {
		this(context, baseUrl, extension, layer, useSharedFileSystem, type, true);
	}

	/**
	 * @param layer the layer to repaint when tiles arrive, null for downloads only
	 * @param useSharedFileSystem also read the tiles of saved paths and offline zoom levels
	 * @param fileCacheEnabled keep fetched tiles in the type's plain cache
	 */
	public TileManager(Context context, String baseUrl, String extension, TiledLayer layer, boolean useSharedFileSystem,
			String type, boolean fileCacheEnabled) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.extension = extension;
		this.layer = layer;
		this.type = type;
		ExternalStorageManager storage = ExternalStorageManager.getInstance();
		if (useSharedFileSystem)
			sharedCache = storage.registerCache(ExternalStorageManager.createCache(type, true));
		if (fileCacheEnabled)
			fileCache = storage.registerCache(ExternalStorageManager.createCache(type, false));
		fileLoader.allowCoreThreadTimeOut(true);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ITiletStorageFormatter getTileStorageFormatter() {
		return formatter;
	}

	/**
	 * The tile if it is in memory; otherwise null, and the tile is fetched.
	 * 
	 * @param forceReload fetch the tile again even if it is in memory
	 */
	public Bitmap getTileAsynchronously(final String key, boolean forceReload) {
		if (forceReload)
			memory.remove(key);
		else {
			Bitmap tile = memory.get(key);
			if (tile != null)
				return tile;
		}
		synchronized (pending) {
			if (failed.contains(key) || !pending.add(key))
				return null;
		}
		fileLoader.execute(new Runnable() {
			@Override
			public void run() {
				load(key);
			}
		});
		return null;
	}

	private void load(final String key) {
		String[] part = key.split("_");
		int row = Integer.parseInt(part[0]), column = Integer.parseInt(part[1]), zoomlevel = Integer.parseInt(part[2]);
		final String name = formatter.getTileFileName(extension, row, column, zoomlevel);
		byte[] data = read(sharedCache, name);
		if (data == null)
			data = read(fileCache, name);
		if (data != null && store(key, data))
			return;
		HttpRequest request = new HttpGetRequest(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				byte[] data = request.getResponse();
				if (store(key, data)) {
					ICache cache = fileCache;
					try {
						if (cache != null)
							cache.writeFile(name, data);
					} catch (IOException e) {
						MDVLogger.w("TileManager", "Tile not cached: " + e);
					}
				}
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onAborted(HttpRequest request) {
				fail(key);
			}
		});
		request.setBaseUrl(formatter.getTileUrl(baseUrl, extension, row, column, zoomlevel));
		RequestManager.getInstance().enqueue(request);
	}

	private static byte[] read(ICache cache, String name) {
		try {
			return cache == null ? null : cache.loadFile(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes the tile into memory and repaints the layer; false when it is no image.
	 */
	private boolean store(String key, byte[] data) {
		Bitmap tile = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (tile == null) {
			fail(key);
			return false;
		}
		memory.put(key, tile);
		synchronized (pending) {
			pending.remove(key);
			failed.remove(key);
		}
		if (layer != null)
			layer.setNeedsRepaint();
		return true;
	}

	/**
	 * A tile that could not be had is not asked for again until the next reset.
	 */
	private void fail(String key) {
		synchronized (pending) {
			pending.remove(key);
			failed.add(key);
		}
	}

	/**
	 * Forgets the tiles that were asked for and are not loaded yet (queued requests are dropped
	 * by RequestManager.clearQueue()); they are asked for again when drawn.
	 */
	public void clearQueue() {
		fileLoader.getQueue().clear();
		synchronized (pending) {
			pending.clear();
		}
	}

	/**
	 * Drops the tiles in memory (not the previews) and the failed tiles.
	 */
	public void reset() {
		memory.clear();
		synchronized (pending) {
			pending.clear();
			failed.clear();
		}
	}

	/**
	 * Stops reading and writing the tile caches and drops the tiles in memory.
	 */
	public void removeCaches() {
		sharedCache = null;
		fileCache = null;
		memory.clear();
	}

	public Bitmap getTilePreview(String key) {
		synchronized (previews) {
			return previews.get(key);
		}
	}

	public void clearPreview(String key) {
		synchronized (previews) {
			previews.remove(key);
		}
	}

	/**
	 * Replaces the previews by ones for the tiles of the new zoom level that the view (width ×
	 * height pixels around center) shows, cut from the old level's tiles in memory.
	 */
	public void generateTilePreviews(Odv center, MapConfiguration.ZoomlevelConfiguration old,
			MapConfiguration.ZoomlevelConfiguration now, float rotation, int width, int height) {
		synchronized (previews) {
			previews.clear();
		}
		Integer oldLevel = layer == null || old == null ? null : levelOf(old);
		if (oldLevel == null)
			return;
		Rect area = new Rect();
		TiledLayer.calculateDisplayedTiles(area, center, width, height, now);
		Rect src = new Rect(), dst = new Rect();
		for (int row = area.top; row <= area.bottom; row++) {
			for (int col = area.left; col <= area.right; col++) {
				double x0 = now.realOffsetX + col * now.getRealTileWidth(), y0 = now.realOffsetY + row * now.getRealTileHeight();
				double x1 = x0 + now.getRealTileWidth(), y1 = y0 + now.getRealTileHeight();
				Bitmap preview = null;
				int firstCol = (int) Math.floor((x0 - old.realOffsetX) / old.getRealTileWidth());
				int firstRow = (int) Math.floor((y0 - old.realOffsetY) / old.getRealTileHeight());
				for (int r = firstRow; old.realOffsetY + r * old.getRealTileHeight() < y1; r++) {
					for (int c = firstCol; old.realOffsetX + c * old.getRealTileWidth() < x1; c++) {
						Bitmap tile = memory.get(r + "_" + c + "_" + oldLevel);
						if (tile == null)
							continue;
						if (preview == null)
							preview = Bitmap.createBitmap(now.tilePixelWidth, now.tilePixelHeight, Bitmap.Config.RGB_565);
						// the old tile's part inside the new tile, in both tiles' pixels
						double tx = old.realOffsetX + c * old.getRealTileWidth(), ty = old.realOffsetY + r * old.getRealTileHeight();
						double ix0 = Math.max(x0, tx), iy0 = Math.max(y0, ty);
						double ix1 = Math.min(x1, tx + old.getRealTileWidth()), iy1 = Math.min(y1, ty + old.getRealTileHeight());
						src.set((int) ((ix0 - tx) / old.getRealTileWidth() * tile.getWidth()),
								(int) ((iy0 - ty) / old.getRealTileHeight() * tile.getHeight()),
								(int) Math.ceil((ix1 - tx) / old.getRealTileWidth() * tile.getWidth()),
								(int) Math.ceil((iy1 - ty) / old.getRealTileHeight() * tile.getHeight()));
						dst.set((int) ((ix0 - x0) / now.getRealTileWidth() * preview.getWidth()),
								(int) ((iy0 - y0) / now.getRealTileHeight() * preview.getHeight()),
								(int) Math.ceil((ix1 - x0) / now.getRealTileWidth() * preview.getWidth()),
								(int) Math.ceil((iy1 - y0) / now.getRealTileHeight() * preview.getHeight()));
						new Canvas(preview).drawBitmap(tile, src, dst, null);
					}
				}
				if (preview != null) {
					synchronized (previews) {
						previews.put(row + "_" + col + "_" + levelOf(now), preview);
					}
				}
			}
		}
	}

	private Integer levelOf(MapConfiguration.ZoomlevelConfiguration zoom) {
		MapConfiguration config = layer.getConfig();
		if (config != null) {
			for (Map.Entry<Integer, MapConfiguration.ZoomlevelConfiguration> e : config.getZoomlevels().entrySet()) {
				if (e.getValue() == zoom)
					return e.getKey();
			}
		}
		return null;
	}

	// --- offline zoom levels

	/**
	 * The zoom level of a row of the offline zoom level list.
	 */
	private static int zoomlevelOfRow(int row) {
		int[] levels = AppConfig.getInstance().CyclePath_PersistentZoomLevels;
		return levels != null && row < levels.length ? levels[row] : row;
	}

	private static boolean isRowSaved(int row) {
		return Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + row));
	}

	/**
	 * On a thread of its own: loads this type's map configuration and stores every tile of the
	 * zoom levels of rows 0 to rowIndex that are not saved yet, showing the progress (0 to 100) in
	 * the dialog, which is dismissed at the end. Rows whose tiles all arrived are marked saved.
	 */
	public void downloadMapTilesUntilZoomlevel(final int rowIndex, final ProgressDialog dialog) {
		downloadAborted = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				finish(dialog, download(rowIndex, dialog));
			}
		}, "offline-map-download").start();
	}

	/**
	 * @return 0, or the message that says why not all tiles were stored
	 */
	private int download(int rowIndex, final ProgressDialog dialog) {
		if (!ExternalStorageManager.getInstance().isExternalStoragePresent() || sharedCache == null)
			return R.string.no_sd_card_present;
		final CountDownLatch loaded = new CountDownLatch(1);
		MapConfiguration config = new MapConfiguration(MapType.configFileOf(type), new Runnable() {
			@Override
			public void run() {
				loaded.countDown();
			}
		});
		config.startLoading(context);
		try {
			loaded.await(2L * HttpRequest.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return R.string.map_offline_download_incomplete;
		}
		long total = 0;
		for (int row = 0; row <= rowIndex; row++) {
			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevelOfRow(row));
			if (zoom != null && !isRowSaved(row))
				total += (long) zoom.numberOfTilesX * zoom.numberOfTilesY;
		}
		long done = 0;
		int shown = -1;
		boolean complete = config.getNumberOfZoomlevels() > 0;
		for (int row = 0; row <= rowIndex && !downloadAborted; row++) {
			int level = zoomlevelOfRow(row);
			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(level);
			if (zoom == null || isRowSaved(row))
				continue;
			boolean rowComplete = true;
			for (int r = 0; r < zoom.numberOfTilesY && !downloadAborted; r++) {
				for (int c = 0; c < zoom.numberOfTilesX && !downloadAborted; c++) {
					rowComplete &= saveOffline(formatter.getTileFileName(extension, r, c, level),
							formatter.getTileUrl(baseUrl, extension, r, c, level), OFFLINE_LINK_PREFIX + level);
					final int percent = (int) (++done * 100 / total);
					if (percent != shown) {
						shown = percent;
						ui.post(new Runnable() {
							@Override
							public void run() {
								dialog.setProgress(percent);
							}
						});
					}
				}
			}
			if (rowComplete && !downloadAborted)
				ProfileManager.getInstance().setStatePreference("saved_zoomlevel" + row, "true");
			complete &= rowComplete;
		}
		return complete || downloadAborted ? 0 : R.string.map_offline_download_incomplete;
	}

	/**
	 * Stores one tile in the shared cache, linked to the offline zoom level; a tile that a cycle
	 * path holds already is only linked.
	 */
	@SuppressWarnings("unchecked")
	private boolean saveOffline(String name, String url, String link) {
		try {
			byte[] data = sharedCache.loadFile(name);
			if (data == null)
				data = fetch(url);
			if (data == null)
				return false;
			if (sharedCache instanceof LinkedCache)
				((LinkedCache<String>) sharedCache).writeFile(name, data, link);
			else
				sharedCache.writeFile(name, data);
			return true;
		} catch (IOException e) {
			MDVLogger.w("TileManager", "Offline tile " + name + " not stored: " + e);
			return false;
		}
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(HttpRequest.CONNECTION_TIMEOUT);
		connection.setReadTimeout(HttpRequest.CONNECTION_TIMEOUT);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				return HttpRequest.readStreamToArray(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Stops a running download after the current tile; the rows finished so far stay saved.
	 */
	public void abortMapTileDownload() {
		downloadAborted = true;
	}

	/**
	 * On the calling thread: takes the offline tiles of the saved rows whose zoom level is at most
	 * zoomlevel out of the shared cache and clears their marks, then dismisses the dialog.
	 */
	@SuppressWarnings("unchecked")
	public void deleteOfflineMapTilesUntilZoomlevel(int zoomlevel, ProgressDialog dialog) {
		deletionAborted = false;
		boolean complete = true;
		int rows = AppConfig.getInstance().CyclePath_PersistentZoomLevels != null
				? AppConfig.getInstance().CyclePath_PersistentZoomLevels.length : zoomlevel + 1;
		for (int row = 0; row < rows && !deletionAborted; row++) {
			int level = zoomlevelOfRow(row);
			if (level > zoomlevel)
				continue;
			try {
				if (sharedCache instanceof LinkedCache)
					((LinkedCache<String>) sharedCache).removeAllFiles(OFFLINE_LINK_PREFIX + level);
				ProfileManager.getInstance().removeStatePreference("saved_zoomlevel" + row);
			} catch (IOException e) {
				MDVLogger.w("TileManager", "Offline zoom level " + level + " not deleted: " + e);
				complete = false;
			}
		}
		finish(dialog, complete ? 0 : R.string.map_offline_delete_incomplete);
	}

	/**
	 * Stops a running deletion after the current zoom level.
	 */
	public void abortMapTileDeletion() {
		deletionAborted = true;
	}

	/**
	 * Dismisses the dialog on the UI thread and shows the message, if any.
	 */
	private void finish(final ProgressDialog dialog, final int message) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				if (message != 0 && context != null)
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
