package com.ixvatro.cycleCommon.util.storage;

import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MapBrokerTileStorageFormatter;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.basic.RoutePoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Saves one cycle path for offline use, on a thread of its own: the map tiles that its route
 * crosses at each of its persistent zoom levels (street map, and the aerial and city maps where the
 * path supports them) into the tile caches shared with the map, linked to the path's row id, and
 * for an official path its thumbnail and images into the app's images cache. A tile that the cache
 * holds already is only linked. Pausing stops after the current file; starting again goes on where
 * it stopped. Cancelling stops and takes the path's links off the tiles. The row's stored state
 * (CyclePath.LOCALLY_STORED_*) follows: partly while it runs, entirely when all files are there,
 * not at all after a cancel. The listener is called on the download's thread; the user-action
 * listeners' onFinished on the main thread.
 */
public class CyclePathDownloader {

	/**
	 * Told about the downloads of paths.
	 */
	public interface CyclePathDownloadListener {
		void onDownloadStarted(CyclePath cyclePath);

		void onDownloadProgress(CyclePath cyclePath, long progress, long total);

		void onDownloadFinished(CyclePath cyclePath);

		void onDownloadPaused(CyclePath cyclePath);

		void onDownloadCancelled(CyclePath cyclePath);

		/**
		 * @param returnCode the HTTP status or HttpRequest's NO_CONNECTION, TIMEOUT; NO_STORAGE
		 *            without external storage, NO_MAP_CONFIGURATION without a map configuration
		 */
		void onDownloadError(CyclePath cyclePath, int returnCode);
	}

	/**
	 * What the user can do with a download in a list of paths.
	 */
	public interface CyclePathDownloadUserActions {
		void onResumeAction(CyclePath cyclePath);

		void onPauseAction(CyclePath cyclePath, IGenericProgressListener listener);

		void onCancelAction(CyclePath cyclePath);
	}

	public static final int NO_STORAGE = -10;
	public static final int NO_MAP_CONFIGURATION = -11;

	private static final String LOG_TAG = "CyclePathDownloader";
	private static final String[] MAP_TYPES = { "map", "sat", "hyb" };

	/**
	 * The downloads that are not finished or cancelled.
	 */
	private static final List<CyclePathDownloader> unfinished = new ArrayList<CyclePathDownloader>();

	private final CycleCommonApp app;
	private final CyclePathDBHelper dbHelper;
	private final CyclePath cyclePath;
	private final CyclePathDownloadListener listener;
	private final DownloadState state;
	private final ITiletStorageFormatter formatter = new MapBrokerTileStorageFormatter();

	private Thread thread = null;
	private volatile boolean stopRequested = false;
	private IGenericProgressListener pauseListener = null;
	private volatile boolean cancelRequested = false;
	private IGenericProgressListener cancelListener = null;

	/**
	 * One file of the path: where it comes from, where it is kept, and the link it gets there (null
	 * for the images cache, whose files are not linked).
	 */
	private static class PathFile {
		final ICache cache;
		final String name;
		final String url;
		final String link;

		PathFile(ICache cache, String name, String url, String link) {
			this.cache = cache;
			this.name = name;
			this.url = url;
			this.link = link;
		}
	}

	public CyclePathDownloader(CycleCommonApp app, CyclePath cyclePath, CyclePathDownloadListener listener) {
		this.app = app;
		this.dbHelper = app.getDBHelper();
		this.cyclePath = cyclePath;
		this.listener = listener;
		this.state = new DownloadState(cyclePath.getId());
		synchronized (CyclePathDownloader.class) {
			unfinished.add(this);
		}
	}

	/**
	 * How many downloads are running.
	 */
	public static synchronized int getActiveDownloads() {
		int active = 0;
		for (CyclePathDownloader d : unfinished) {
			if (d.isRunning()) {
				active++;
			}
		}
		return active;
	}

	/**
	 * How many downloads are not finished: running, waiting to start or paused.
	 */
	public static synchronized int pendingDownloads() {
		return unfinished.size();
	}

	public CyclePath getCyclePath() {
		return cyclePath;
	}

	public DownloadState getDownloadState() {
		return state;
	}

	public synchronized boolean isRunning() {
		return thread != null;
	}

	/**
	 * Starts the download, or goes on with a paused one; nothing while it runs.
	 */
	public synchronized void start() {
		if (thread != null) {
			return;
		}
		stopRequested = false;
		state.setPaused(false);
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "cyclepath-download-" + cyclePath.getId());
		thread.start();
	}

	/**
	 * Stops the download after the current file; the listener hears onFinished when it stopped.
	 */
	public synchronized void pause(IGenericProgressListener listener) {
		if (thread == null) {
			finished(listener, true);
			return;
		}
		pauseListener = listener;
		stopRequested = true;
	}

	/**
	 * Stops the download and takes the path's links off the files it stored; the path is then not
	 * stored. The listener hears onFinished when that is done.
	 */
	public void cancel(IGenericProgressListener listener) {
		synchronized (CyclePathDownloader.class) {
			unfinished.remove(this);
		}
		synchronized (this) {
			cancelListener = listener;
			cancelRequested = true;
			stopRequested = true;
			if (thread == null) {
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						cancelled();
					}
				}, "cyclepath-cancel-" + cyclePath.getId());
				thread.start();
			}
		}
	}

	private void download() {
		int error = 0;
		boolean complete = false;
		try {
			if (!ExternalStorageManager.getInstance().isExternalStoragePresent()) {
				error = NO_STORAGE;
				return;
			}
			dbHelper.updateStoredState(cyclePath, CyclePath.LOCALLY_STORED_PARTIAL, false, cyclePath.getSizeOnSDCard());
			listener.onDownloadStarted(cyclePath);
			List<PathFile> files = new ArrayList<PathFile>();
			error = collectFiles(files);
			if (error != 0) {
				return;
			}
			long size = 0, done = 0;
			state.setProgress(0, files.size());
			for (PathFile file : files) {
				if (stopRequested) {
					return;
				}
				size += store(file);
				state.setProgress(++done, files.size());
				listener.onDownloadProgress(cyclePath, done, files.size());
			}
			synchronized (CyclePathDownloader.class) {
				unfinished.remove(this);
			}
			dbHelper.updateStoredState(cyclePath, CyclePath.LOCALLY_STORED_ENTIRELY, false, size);
			complete = true;
		} catch (DownloadError e) {
			error = e.returnCode;
		} finally {
			stopped(error, complete);
		}
	}

	/**
	 * After the download thread ends: tells the listeners how it ended.
	 */
	private void stopped(int error, boolean complete) {
		IGenericProgressListener paused;
		boolean cancel;
		synchronized (this) {
			thread = null;
			paused = pauseListener;
			pauseListener = null;
			cancel = cancelRequested;
		}
		if (cancel) {
			cancelled();
		} else if (complete) {
			listener.onDownloadFinished(cyclePath);
		} else if (error != 0) {
			state.setPaused(true);
			listener.onDownloadError(cyclePath, error);
		} else {
			state.setPaused(true);
			listener.onDownloadPaused(cyclePath);
		}
		finished(paused, true);
	}

	@SuppressWarnings("unchecked")
	private void cancelled() {
		String link = String.valueOf(cyclePath.getId());
		for (String type : MAP_TYPES) {
			ICache cache = tileCache(type);
			if (cache instanceof LinkedCache) {
				try {
					((LinkedCache<String>) cache).removeAllFiles(link);
				} catch (IOException e) {
					MDVLogger.w(LOG_TAG, "tiles of " + link + " not removed: " + e);
				}
			}
		}
		dbHelper.updateStoredState(cyclePath, CyclePath.LOCALLY_STORED_NO, false, 0);
		IGenericProgressListener l;
		synchronized (this) {
			thread = null;
			l = cancelListener;
			cancelListener = null;
		}
		listener.onDownloadCancelled(cyclePath);
		finished(l, true);
	}

	private static void finished(final IGenericProgressListener l, final boolean successful) {
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onFinished(successful, null);
				}
			});
		}
	}

	private static ICache tileCache(String type) {
		return ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache(type, true));
	}

	/**
	 * The path's files: tiles of each map type and persistent zoom level, then its images.
	 * 
	 * @return 0, or the error that stops the download
	 */
	private int collectFiles(List<PathFile> files) {
		if (!cyclePath.isPartialTripsLoaded()) {
			dbHelper.loadPartialTrips(cyclePath);
		}
		List<RoutePoint> route = cyclePath.getRoute();
		String link = String.valueOf(cyclePath.getId());
		for (String type : MAP_TYPES) {
			if (("sat".equals(type) && !cyclePath.isSatelliteTilesSupport())
					|| ("hyb".equals(type) && !cyclePath.isHybridTilesSupport())) {
				continue;
			}
			MapType mapType = MapType.create(type);
			MapConfiguration config = loadConfiguration(type);
			if (config == null) {
				return NO_MAP_CONFIGURATION;
			}
			ICache cache = tileCache(type);
			for (int level : cyclePath.getPersistentZoomLevels()) {
				MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(level);
				if (zoom == null) {
					continue;
				}
				for (int[] tile : tilesAlong(route, zoom)) {
					files.add(new PathFile(cache,
							formatter.getTileFileName(mapType.getMapExtension(), tile[0], tile[1], level),
							formatter.getTileUrl(mapType.getMapBaseUrl(), mapType.getMapExtension(), tile[0], tile[1], level),
							link));
				}
			}
		}
		ICache images = app.getImagesCache();
		if (cyclePath.isOfficialCyclePath() && images != null) {
			String thumb = cyclePath.getThumbUri() != null ? cyclePath.getThumbUri()
					: Image.thumbnailPath(cyclePath.getOfficialID());
			files.add(new PathFile(images, thumb, AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl + thumb, null));
			for (Image image : cyclePath.getImages()) {
				files.add(new PathFile(images, image.getFile(), image.getUrl(), null));
			}
		}
		return 0;
	}

	/**
	 * The (row, column) of each tile of the grid that the route crosses, in route order.
	 */
	static List<int[]> tilesAlong(List<RoutePoint> route, MapConfiguration.ZoomlevelConfiguration zoom) {
		Set<Long> seen = new HashSet<Long>();
		List<int[]> tiles = new ArrayList<int[]>();
		double width = zoom.getRealTileWidth(), height = zoom.getRealTileHeight();
		// Points on each segment no more than a quarter tile apart, so no crossed tile is missed.
		double step = Math.min(width, height) / 4;
		for (int i = 0; i < route.size(); i++) {
			RoutePoint p = route.get(i);
			RoutePoint q = i + 1 < route.size() ? route.get(i + 1) : p;
			int steps = Math.max(1, (int) Math.ceil(Math.hypot(q.x - p.x, q.y - p.y) / step));
			for (int s = 0; s <= steps; s++) {
				double x = p.x + (q.x - p.x) * s / steps, y = p.y + (q.y - p.y) * s / steps;
				int column = (int) Math.floor((x - zoom.realOffsetX) / width);
				int row = (int) Math.floor((y - zoom.realOffsetY) / height);
				if (column >= 0 && row >= 0 && column < zoom.numberOfTilesX && row < zoom.numberOfTilesY
						&& seen.add((long) row * zoom.numberOfTilesX + column)) {
					tiles.add(new int[] { row, column });
				}
			}
		}
		return tiles;
	}

	/**
	 * The map configuration of the type, loaded anew; null if it can't be had.
	 */
	private MapConfiguration loadConfiguration(String type) {
		AppConfig c = AppConfig.getInstance();
		String file = "sat".equals(type) ? c.Map_Satellite_Layer1_ConfigFile
				: "hyb".equals(type) ? c.Map_Hybrid_Layer1_ConfigFile : c.Map_Layer1_ConfigFile;
		final CountDownLatch loaded = new CountDownLatch(1);
		MapConfiguration config = new MapConfiguration(file, new Runnable() {
			@Override
			public void run() {
				loaded.countDown();
			}
		});
		config.startLoading(app);
		try {
			loaded.await(2L * HttpRequest.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
		return config.getNumberOfZoomlevels() > 0 ? config : null;
	}

	/**
	 * A file of the path that could not be had.
	 */
	@SuppressWarnings("serial")
	private static class DownloadError extends Exception {
		final int returnCode;

		DownloadError(int returnCode) {
			this.returnCode = returnCode;
		}
	}

	/**
	 * Stores a file of the path, fetching it unless the cache holds it already.
	 * 
	 * @return its size in bytes
	 */
	@SuppressWarnings("unchecked")
	private int store(PathFile file) throws DownloadError {
		try {
			byte[] data = file.cache.loadFile(file.name);
			if (data == null) {
				HttpURLConnection connection = (HttpURLConnection) new URL(file.url).openConnection();
				connection.setConnectTimeout(HttpRequest.CONNECTION_TIMEOUT);
				connection.setReadTimeout(HttpRequest.CONNECTION_TIMEOUT);
				try {
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						throw new DownloadError(status);
					}
					InputStream in = connection.getInputStream();
					try {
						data = HttpRequest.readStreamToArray(in);
					} finally {
						in.close();
					}
				} finally {
					connection.disconnect();
				}
				if (data == null) {
					throw new DownloadError(HttpRequest.NO_CONNECTION);
				}
				if (file.link == null) {
					file.cache.writeFile(file.name, data);
				}
			}
			if (file.link != null) {
				((LinkedCache<String>) file.cache).writeFile(file.name, data, file.link);
			}
			return data.length;
		} catch (SocketTimeoutException e) {
			throw new DownloadError(HttpRequest.TIMEOUT);
		} catch (IOException e) {
			MDVLogger.w(LOG_TAG, file.url + " not stored: " + e);
			throw new DownloadError(HttpRequest.NO_CONNECTION);
		}
	}
}
