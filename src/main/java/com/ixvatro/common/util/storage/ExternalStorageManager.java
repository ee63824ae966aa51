package com.ixvatro.common.util.storage;

import android.content.Context;

import com.ixvatro.common.util.IGenericProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's files on external storage (the app's external files folder) and the caches kept
 * there. The storage can be switched off (the app cache setting); its listeners hear of each
 * change, and of the current state when they are added.
 */
public class ExternalStorageManager {

	public interface ExternalStorageStateListener {
		void onExternalStorageStatePresent(boolean present);
	}

	private static ExternalStorageManager instance;

	private File root = null;
	private boolean present = true;
	private final List<ICache> caches = new ArrayList<ICache>();
	private final List<ExternalStorageStateListener> listeners = new ArrayList<ExternalStorageStateListener>();

	public static synchronized ExternalStorageManager getInstance() {
		if (instance == null)
			instance = new ExternalStorageManager();
		return instance;
	}

	/**
	 * Takes the storage folder from the app's context; called once at the app's start.
	 */
	public synchronized void init(Context context) {
		root = context.getExternalFilesDir(null);
		if (root == null)
			root = context.getFilesDir();
	}

	File getRoot() {
		return root;
	}

	/**
	 * A cache of that type ("map", "sat", "hyb", ...): linked, it holds the files of saved cycle
	 * paths; plain, files that can be fetched again.
	 */
	public static ICache createCache(String type, boolean linked) {
		if (linked) {
			if ("map".equals(type))
				return new LinkedMapTilesCache();
			if ("sat".equals(type))
				return new LinkedSatMapTilesCache();
			if ("hyb".equals(type))
				return new LinkedHybridMapTilesCache();
		}
		return new MapTilesCache(type);
	}

	/**
	 * Registers the cache and returns it, or the cache of the same class and folder that was
	 * registered before.
	 */
	public synchronized ICache registerCache(ICache cache) {
		for (ICache c : caches) {
			if (c.getClass() == cache.getClass() && sameFolder(c, cache))
				return c;
		}
		initCache(cache);
		caches.add(cache);
		return cache;
	}

	private static boolean sameFolder(ICache a, ICache b) {
		if (a instanceof MapTilesCache && b instanceof MapTilesCache)
			return ((MapTilesCache) a).getFolder().equals(((MapTilesCache) b).getFolder());
		return a == b;
	}

	/**
	 * The first registered cache of that class, null if there is none.
	 */
	public synchronized ICache getCache(Class<?> cacheClass) {
		for (ICache c : caches) {
			if (c.getClass() == cacheClass)
				return c;
		}
		return null;
	}

	public synchronized boolean isCacheRegistered(Class<?> cacheClass) {
		return getCache(cacheClass) != null;
	}

	/**
	 * Prepares a cache for use (its folder) without registering it.
	 */
	public void initCache(ICache cache) {
		if (cache instanceof MapTilesCache)
			((MapTilesCache) cache).init();
	}

	/**
	 * Empties every registered cache on a worker thread; progress counts caches.
	 */
	public void clear(final IGenericProgressListener listener) {
		final List<ICache> all;
		synchronized (this) {
			all = new ArrayList<ICache>(caches);
		}
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onStarted();
				for (int i = 0; i < all.size(); i++) {
					all.get(i).clear();
					if (listener != null)
						listener.onProgress(i + 1, all.size());
				}
				if (listener != null)
					listener.onFinished(true, null);
			}
		}, "storage-clear");
		worker.start();
	}

	/**
	 * Bytes of all registered caches, or whole megabytes (10^6 bytes) with inMegabytes.
	 */
	public long size(boolean inMegabytes) {
		List<ICache> all;
		synchronized (this) {
			all = new ArrayList<ICache>(caches);
		}
		long sum = 0;
		for (ICache c : all)
			sum += c.size();
		return inMegabytes ? sum / 1000000L : sum;
	}

	public boolean isExternalStoragePresent() {
		return present && root != null;
	}

	public void setExternalStoragePresent(boolean present) {
		List<ExternalStorageStateListener> toTell;
		synchronized (this) {
			this.present = present;
			toTell = new ArrayList<ExternalStorageStateListener>(listeners);
		}
		for (ExternalStorageStateListener l : toTell)
			l.onExternalStorageStatePresent(isExternalStoragePresent());
	}

	public void addExternalStorageStateListener(ExternalStorageStateListener listener) {
		synchronized (this) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
		listener.onExternalStorageStatePresent(isExternalStoragePresent());
	}

	public synchronized void removeExternalStorageStateListener(ExternalStorageStateListener listener) {
		listeners.remove(listener);
	}
}
