package com.ixvatro.cycleCommon.util.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;

import java.io.File;
import java.io.IOException;

/**
 * Background task that takes cycle paths off the device: their links on the map tiles (a tile goes
 * when no other path or offline zoom level holds it), the elevation files of a saved route
 * (CyclePathSaver's customTrips folder), and the route's row; an official path stays in the
 * database as not stored. The listener hears the progress (paths done) and the end on the UI
 * thread.
 */
public class CyclePathRemover extends AsyncTask<CyclePath, Long, Boolean> {

	private static final String[] MAP_TYPES = { "map", "sat", "hyb" };

	private final CyclePathDBHelper dbHelper;
	private final IGenericProgressListener listener;
	private final Context context;

	public CyclePathRemover(CyclePathDBHelper dbHelper, IGenericProgressListener listener, Context context) {
		this.dbHelper = dbHelper;
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onStarted();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Boolean doInBackground(CyclePath... cyclePaths) {
		boolean successful = true;
		File customTrips = new File(new File(new File(context.getExternalFilesDir(null), "cyclepaths"), "1"), "customTrips");
		for (int i = 0; i < cyclePaths.length; i++) {
			CyclePath cp = cyclePaths[i];
			String link = String.valueOf(cp.getId());
			for (String type : MAP_TYPES) {
				ICache cache = ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache(type, true));
				try {
					((LinkedCache<String>) cache).removeAllFiles(link);
				} catch (IOException e) {
					MDVLogger.w("CyclePathRemover", "tiles of " + link + " not removed: " + e);
					successful = false;
				}
			}
			if (cp.isOfficialCyclePath()) {
				dbHelper.updateStoredState(cp, CyclePath.LOCALLY_STORED_NO, false, 0);
			} else {
				for (String file : new String[] { ".elevation", "_elevation.png", "_elevationaxis.png" }) {
					new File(customTrips, cp.getId() + file).delete();
				}
				dbHelper.deleteCyclePath(cp.getId());
				cp.setLocallyStored(CyclePath.LOCALLY_STORED_NO);
			}
			publishProgress((long) i + 1, (long) cyclePaths.length);
		}
		return successful;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (listener != null) {
			listener.onProgress(values[0], values[1]);
		}
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		if (listener != null) {
			listener.onFinished(successful, null);
		}
	}
}
