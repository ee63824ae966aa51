package com.ixvatro.cycleCommon.template;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TabHost;

import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AndroidHelper;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.model.MapConfigListener;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cycle planner's application: sets up the app-wide services at start (crash reports,
 * profile, storage, the cycle path database, the map configurations and the daily cycle path
 * update) and holds what all screens share: the action bar, the downloads of cycle paths for
 * offline use and the navigation (Hermes). Each app names its tabs.
 */
@ReportsCrashes(formKey = "")
public abstract class CycleCommonApp extends Application {

	private static final String LOG_TAG = "CycleCommonApp";

	/** At most this many cycle paths download at the same time. */
	private static final int MAX_ACTIVE_DOWNLOADS = 2;

	private static final Map<String, MapConfiguration> mapConfigs = new ConcurrentHashMap<String, MapConfiguration>();
	/** Held weakly: a map registers itself when it is created and is dropped with its screen. */
	private static final Set<MapConfigListener> mapConfigListeners = Collections.newSetFromMap(new WeakHashMap<MapConfigListener, Boolean>());

	protected CyclePathDBHelper dbHelper;

	protected CyclePathsUpdater cyclePathsUpdater;

	private final Set<String> changedMapConfigs = new HashSet<String>();
	private ActionBarController actionBarController;
	private ICache imagesCache;
	private Hermes hermes;

	private final Map<CyclePath, CyclePathDownloader> downloads = new LinkedHashMap<CyclePath, CyclePathDownloader>();
	/** Downloads to start as soon as fewer than the maximum run. */
	private final List<CyclePath> waitingDownloads = new ArrayList<CyclePath>();
	private final List<CyclePathDownloader.CyclePathDownloadListener> downloadListeners = new CopyOnWriteArrayList<CyclePathDownloader.CyclePathDownloadListener>();

	/**
	 * Hears every download and tells the registered listeners; a download that ends lets the next
	 * waiting one start.
	 */
	private final CyclePathDownloader.CyclePathDownloadListener downloadDispatcher = new CyclePathDownloader.CyclePathDownloadListener() {

		@Override
		public void onDownloadStarted(CyclePath cyclePath) {
			for (CyclePathDownloader.CyclePathDownloadListener l : downloadListeners)
				l.onDownloadStarted(cyclePath);
		}

		@Override
		public void onDownloadProgress(CyclePath cyclePath, long progress, long total) {
			for (CyclePathDownloader.CyclePathDownloadListener l : downloadListeners)
				l.onDownloadProgress(cyclePath, progress, total);
		}

		@Override
		public void onDownloadFinished(CyclePath cyclePath) {
			synchronized (downloads) {
				downloads.remove(cyclePath);
			}
			for (CyclePathDownloader.CyclePathDownloadListener l : downloadListeners)
				l.onDownloadFinished(cyclePath);
			startWaitingDownloads();
		}

		@Override
		public void onDownloadPaused(CyclePath cyclePath) {
			for (CyclePathDownloader.CyclePathDownloadListener l : downloadListeners)
				l.onDownloadPaused(cyclePath);
			startWaitingDownloads();
		}

		@Override
		public void onDownloadCancelled(CyclePath cyclePath) {
			for (CyclePathDownloader.CyclePathDownloadListener l : downloadListeners)
				l.onDownloadCancelled(cyclePath);
			startWaitingDownloads();
		}

		@Override
		public void onDownloadError(CyclePath cyclePath, int returnCode) {
			for (CyclePathDownloader.CyclePathDownloadListener l : downloadListeners)
				l.onDownloadError(cyclePath, returnCode);
			startWaitingDownloads();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Before anything that may report an error through ErrorReporter.
		ACRA.init(this);

		ProfileManager.getInstance(this).init();
		GlobalDataManager.getInstance().setContext(this);
		I18n.usedLanguage = getString(R.string.client_language);

		ExternalStorageManager storage = ExternalStorageManager.getInstance();
		storage.init(this);
		for (String type : new String[] { "map", "sat", "hyb" }) {
			// Tiles of saved cycle paths are always kept; others only while the app cache is on.
			storage.registerCache(ExternalStorageManager.createCache(type, true));
			if ("true".equals(ProfileManager.getInstance().getStatePreference("AppCache.Enabled"))) {
				storage.registerCache(ExternalStorageManager.createCache(type, false));
			}
		}
		imagesCache = storage.registerCache(ExternalStorageManager.createCache("images", false));

		dbHelper = new CyclePathDBHelper(this);

		loadMapConfig("map", AppConfig.getInstance().Map_Layer1_ConfigFile);
		loadMapConfig("sat", AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile);
		loadMapConfig("hyb", AppConfig.getInstance().Map_Hybrid_Layer1_ConfigFile);

		hermes = new Hermes(this);

		initCyclePathsUpdater();
	}

	/**
	 * Starts the check for new cycle path data (at most once a day).
	 */
	protected void initCyclePathsUpdater() {
		cyclePathsUpdater = new CyclePathsUpdater(this, ProfileManager.getInstance(), dbHelper, getVersionCode(),
				AndroidHelper.nonWIFIConnection(getApplicationContext()));
		cyclePathsUpdater.checkForUpdates(AppConfig.getInstance().CyclePaths_ChangelogUrl);
	}

	/**
	 * Adds the app's tabs to the tab host of the main screen.
	 */
	public abstract void initTabbar(TabHost tabHost);

	/**
	 * Index of the tab the main screen opens with.
	 */
	public int startTabIndex() {
		return 0;
	}

	public boolean showInfoPageContextMenuEntry() {
		return true;
	}

	public CyclepathPresenter createCyclePathPresenter(TabbedCyclePathsActivity activity, Context context,
			CyclePathDBHelper dbHelper, ImageLoader imageLoader) {
		return new CyclepathPresenter(activity, context, dbHelper, imageLoader);
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public Locale getContextLocale() {
		return new Locale(getString(R.string.client_language));
	}

	public CyclePathDBHelper getDBHelper() {
		return dbHelper;
	}

	/**
	 * Cache of the cycle paths' thumbnails and images.
	 */
	public ICache getImagesCache() {
		return imagesCache;
	}

	/**
	 * The cycle path that a map shows at the moment, null if none.
	 */
	public CyclePath getSelectedPath() {
		Object selected = GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		return selected instanceof CyclePath ? (CyclePath) selected : null;
	}

	public ActionBarController getActionbarController() {
		return actionBarController;
	}

	public void setActionBarController(ActionBarController actionBarController) {
		this.actionBarController = actionBarController;
	}

	// ---- Map configurations

	/**
	 * The configuration of a map type ("map", "sat", "hyb"); it may not have loaded yet (no zoom
	 * levels). Null for a type the app has no configuration file for.
	 */
	public static MapConfiguration getMapConfig(String type) {
		return mapConfigs.get(type);
	}

	/**
	 * Registers a listener that hears each configuration when it has loaded, on the main thread.
	 */
	public static void addMapConfigListener(MapConfigListener listener) {
		synchronized (mapConfigListeners) {
			mapConfigListeners.add(listener);
		}
	}

	/**
	 * The map types whose configuration changed since the cycle paths were saved (their tiles
	 * must be fetched again).
	 */
	public Set<String> getChangedMapConfigs() {
		synchronized (changedMapConfigs) {
			return new HashSet<String>(changedMapConfigs);
		}
	}

	public void clearChangedMapConfigs() {
		synchronized (changedMapConfigs) {
			changedMapConfigs.clear();
		}
	}

	private void loadMapConfig(final String type, String url) {
		if (url == null)
			return;
		final MapConfiguration[] config = new MapConfiguration[1];
		config[0] = new MapConfiguration(url, new Runnable() {
			@Override
			public void run() {
				mapConfigLoaded(type, config[0]);
			}
		});
		mapConfigs.put(type, config[0]);
		config[0].startLoading(this);
	}

	/**
	 * A configuration whose grid differs from the one loaded before marks its type as changed.
	 * Then the listeners hear of it.
	 */
	void mapConfigLoaded(final String type, final MapConfiguration config) {
		StringBuilder grid = new StringBuilder();
		for (Map.Entry<Integer, MapConfiguration.ZoomlevelConfiguration> e : config.getZoomlevels().entrySet()) {
			MapConfiguration.ZoomlevelConfiguration z = e.getValue();
			grid.append(e.getKey()).append(':').append(z.realOffsetX).append(',').append(z.realOffsetY).append(',')
					.append(z.realWidth).append(',').append(z.realHeight).append(',').append(z.numberOfTilesX).append(',')
					.append(z.numberOfTilesY).append(';');
		}
		String key = "MapConfig." + type;
		String previous = ProfileManager.getInstance().getStatePreference(key);
		if (previous != null && !previous.equals(grid.toString())) {
			synchronized (changedMapConfigs) {
				changedMapConfigs.add(type);
			}
		}
		ProfileManager.getInstance().setStatePreference(key, grid.toString());
		MDVLogger.d(LOG_TAG, "map configuration " + type + " loaded");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<MapConfigListener> listeners;
				synchronized (mapConfigListeners) {
					listeners = new ArrayList<MapConfigListener>(mapConfigListeners);
				}
				for (MapConfigListener listener : listeners) {
					listener.mapConfigUpdated(config, type);
				}
			}
		});
	}

	// ---- Downloads of cycle paths for offline use

	/**
	 * Queues the path's files for download; with immediately the download starts as soon as fewer
	 * than two run, else it waits until the user resumes it.
	 */
	public void enqueueDownload(CyclePath cyclePath, boolean immediately) {
		synchronized (downloads) {
			if (!downloads.containsKey(cyclePath)) {
				downloads.put(cyclePath, new CyclePathDownloader(this, cyclePath, downloadDispatcher));
			}
			if (immediately && !waitingDownloads.contains(cyclePath)) {
				waitingDownloads.add(cyclePath);
			}
		}
		startWaitingDownloads();
	}

	public void resumeDownload(CyclePath cyclePath) {
		CyclePathDownloader downloader;
		synchronized (downloads) {
			waitingDownloads.remove(cyclePath);
			downloader = downloads.get(cyclePath);
			if (downloader == null) {
				downloader = new CyclePathDownloader(this, cyclePath, downloadDispatcher);
				downloads.put(cyclePath, downloader);
			}
		}
		downloader.start();
	}

	public void pauseDownload(CyclePath cyclePath, IGenericProgressListener listener) {
		CyclePathDownloader downloader;
		synchronized (downloads) {
			waitingDownloads.remove(cyclePath);
			downloader = downloads.get(cyclePath);
		}
		if (downloader != null) {
			downloader.pause(listener);
		} else {
			finished(listener, true);
		}
	}

	/**
	 * Stops the path's download and drops what it stored; false when it had none (the listener
	 * still hears onFinished).
	 */
	public boolean cancelDownload(CyclePath cyclePath, IGenericProgressListener listener) {
		CyclePathDownloader downloader;
		synchronized (downloads) {
			waitingDownloads.remove(cyclePath);
			downloader = downloads.remove(cyclePath);
		}
		if (downloader == null) {
			finished(listener, true);
			return false;
		}
		downloader.cancel(listener);
		return true;
	}

	/**
	 * Registers a listener for all downloads and returns the state of each download not finished.
	 */
	public Map<CyclePath, DownloadState> addDownloadListener(CyclePathDownloader.CyclePathDownloadListener listener) {
		if (listener != null && !downloadListeners.contains(listener))
			downloadListeners.add(listener);
		Map<CyclePath, DownloadState> states = new LinkedHashMap<CyclePath, DownloadState>();
		synchronized (downloads) {
			for (Map.Entry<CyclePath, CyclePathDownloader> e : downloads.entrySet()) {
				states.put(e.getKey(), e.getValue().getDownloadState());
			}
		}
		return states;
	}

	public void removeDownloadListener(CyclePathDownloader.CyclePathDownloadListener listener) {
		downloadListeners.remove(listener);
	}

	private void startWaitingDownloads() {
		List<CyclePathDownloader> toStart = new ArrayList<CyclePathDownloader>();
		synchronized (downloads) {
			int active = CyclePathDownloader.getActiveDownloads();
			while (active + toStart.size() < MAX_ACTIVE_DOWNLOADS && !waitingDownloads.isEmpty()) {
				CyclePathDownloader d = downloads.get(waitingDownloads.remove(0));
				if (d != null && !d.isRunning())
					toStart.add(d);
			}
		}
		for (CyclePathDownloader d : toStart)
			d.start();
	}

	private static void finished(final IGenericProgressListener listener, final boolean successful) {
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(successful, null);
			}
		});
	}

	// ---- Navigation (Hermes)

	/**
	 * Starts the navigation along the path, with the turn instructions of its parts.
	 */
	public void turnHermesOn(CyclePath cyclePath) {
		if (!cyclePath.isPartialTripsLoaded() && cyclePath.getId() != -1)
			dbHelper.loadPartialTrips(cyclePath);
		List<TurnInstruction> turns = new ArrayList<TurnInstruction>();
		for (PartialTrip part : cyclePath.getPartialTrips())
			turns.addAll(part.getTurnInstructions());
		hermes.start(cyclePath.getRoute(), turns);
	}

	public void turnHermesOff() {
		hermes.stop();
	}

	public boolean isHermesRunning() {
		return hermes.isRunning();
	}

	public void addHermesListener(HermesListener listener) {
		hermes.addListener(listener);
	}

	public void removeHermesListener(HermesListener listener) {
		hermes.removeListener(listener);
	}
}
