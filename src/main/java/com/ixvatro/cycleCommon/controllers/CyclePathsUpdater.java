/*
 * Keeps the locally stored cycle paths in step with a remote changelog and reports progress
 * through an integer state and an optional listener. checkForUpdates fetches the changelog at most
 * once per 24 hours. changelogReceived parses it and checks the required app version and the data
 * version, then either finishes, stops for confirmation or conflicts, or calls update(). update()
 * applies removals to the database and tile caches, then downloads each changed path one at a
 * time, each response starting the next request. A run ends in updateSucceeded, which stores the
 * new data version and timestamp, or in updateFailed; the id queues, counters and updateRunning
 * flag are shared by all these callbacks.
 */
package com.ixvatro.cycleCommon.controllers;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;
import com.ixvatro.cycleCommon.efa.http.CyclePathRequest;
import com.ixvatro.cycleCommon.model.Changeset;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.cycleCommon.util.update.ChangelogParser;
import com.ixvatro.cycleCommon.util.update.ChangesetProcessor;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.acra.ErrorReporter;

public class CyclePathsUpdater {

	/**
	 * Values of currentState passed to the listener's onStateChanged; STATE_APP_INCOMPATIBLE,
	 * STATE_UPDATE_REQUIRED and STATE_POTENTIAL_CONFLICTS end a check before update() is called.
	 */
	public static final int STATE_DONE = 0;
	public static final int STATE_APP_INCOMPATIBLE = 1;
	public static final int STATE_UPDATE_REQUIRED = 2;
	public static final int STATE_UPDATING = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_CRITICAL_ERROR = 5;
	public static final int STATE_POTENTIAL_CONFLICTS = 6;

	/**
	 * Preference key holding the millisecond time of the last successful run, read by
	 * isDailyUpdateRequired.
	 */
	public static final String CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP = "CyclePathsUpdater.lastUpdateTimestamp";
	/**
	 * Stored in lastErrorMessage when the changelog demands a newer app version than appVersion.
	 */
	public static final String CYCLE_PATHS_UPDATER_ERROR_WRONG_APP_VERSION = "a";

	protected static final String LOG_TAG = "CyclePathsUpdater";
	/**
	 * Preference key of the data version the local database holds; a null value means no data has
	 * been loaded yet.
	 */
	protected static final String PREFS_STATE_KEY_DATA_VERSION = "cycle_paths_data_version";

	/**
	 * the application version
	 */
	private int appVersion = -1;

	/**
	 * a number representing the state
	 */
	private int currentState = STATE_DONE;

	/**
	 * array of changesets to process
	 */
	private List<Changeset> changesets = new ArrayList<Changeset>();

	/**
	 * ids of cycle paths to update
	 */
	private List<String> cyclePathIds = new ArrayList<String>();

	/**
	 * ids of cycle paths to which references are persisted
	 */
	private List<String> criticalCyclePathIds = new ArrayList<String>();

	/**
	 * a cycle path updater listener
	 */
	private CyclePathsUpdaterListener listener;

	/**
	 * the application
	 */
	protected CycleCommonApp app;

	/**
	 * whether an update is currently running
	 */
	private boolean updateRunning = false;

	/**
	 * whether the user has to confirm an update before it starts
	 */
	private boolean needsUserConfirmation = false;

	/**
	 * helper for making stuff persistent
	 */
	private CyclePathDBHelper dbHelper;

	/**
	 * used for storing the preference data version
	 */
	private ProfileManager profileManager;

	/**
	 * the total cyclePaths to update
	 */
	AtomicLong total = new AtomicLong(), progress = new AtomicLong();

	/**
	 * the duration of all cyclePath updates
	 */
	private long overallDuration = 0;

	/**
	 * the data version 
	 */
	private String remoteDataVersion = "";

	/**
	 * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long UPDATE_INTERVAL = 1000 * 60 * 60 * 24;

	private static final int MAX_DOWNLOAD_ERRORS = 5;

	private int errorDownloadCounter = 0;

	/**
	 * the cycle path id currently downloaded
	 */
	protected String currentDownload = "";

	/**
	 * an error message if updating failed
	 */
	private String lastErrorMessage = "";

	/**
	 * list of old <code>CyclePaths</code> keys in case of conflicts
	 */
	protected List<Long> oldPrimaryKeys = new ArrayList<Long>();


	/**
	 * nonWifiConnection becomes needsUserConfirmation, which makes changelogReceived stop at
	 * STATE_UPDATE_REQUIRED instead of starting the download itself.
	 */
	public CyclePathsUpdater(CycleCommonApp app, ProfileManager profileManager, CyclePathDBHelper dbHelper, int appVersion, boolean nonWifiConnection) {
		this.app = app;
		this.dbHelper = dbHelper;
		this.appVersion = appVersion;
		this.profileManager = profileManager;
		currentState = STATE_DONE;
		needsUserConfirmation = nonWifiConnection;
	}

	/**
	 * Takes the head of cyclePathIds as currentDownload and requests it, so the queue must not be
	 * empty or remove(0) throws. Each response either requests the next id or ends the run, so
	 * downloads run strictly one after another.
	 */
	private void requestCyclePath() {
		currentDownload = cyclePathIds.remove(0);
		IHttpListener cyclePathRequestListener = new IHttpListener() {

			@Override
			public void onResponseReceived(HttpRequest request) {
				long officialID = -1;
				String cyclePathName = null;
				try {
					long begin = SystemClock.elapsedRealtime();
					CyclePath cp = ((CyclePathRequest)request).getCyclePath();
					// The old row is looked up before the insert so its image files can still be
					// listed once the new data is stored.
					CyclePath old = dbHelper.getCyclePathWithOfficialID(cp.getOfficialID());
					if (old != null) {
						dbHelper.loadImages(old);
					}

					// Old images and the thumbnail are removed only if the insert succeeded, so a
					// failed insert leaves the previous files in place; with no thumbnail URI, the
					// path derived from the official id is removed instead.
					if (dbHelper.insertJSONCyclePath(cp) > -1) {
						if (old != null) {
							for (Image image : old.getImages()) {
								app.getImagesCache().removeFile(image.getFile());
							}
							String thumb = cp.getThumbUri();
							if (thumb == null) {
								thumb = Image.thumbnailPath(cp.getOfficialID());
							}
							app.getImagesCache().removeFile(thumb);
						}
					}
					// Counts this path, then either closes the run or chains the next request; the
					// listener hears of the progress only after that call returns.
					progress.addAndGet(1l);
					MDVLogger.v("BENCHMARK", "CPUpdater parsing+saving [#id] "+currentDownload+" elapsed time: "+(SystemClock.elapsedRealtime() - begin));
					overallDuration += (SystemClock.elapsedRealtime() - begin);
					if (cyclePathIds.isEmpty()) {
						updateSucceeded();
					} else {
						requestCyclePath();
					}
					if (listener != null) {
						listener.onProgress(progress.get(), total.get());
					}
				} catch (Exception e) {
					Exception localException = new Exception("CyclePathsUpdater: parsing failed "+cyclePathName+" ["+officialID+"]"+e.getLocalizedMessage());
					localException.setStackTrace(e.getStackTrace());
					localException.printStackTrace();
					ErrorReporter.getInstance().handleException(localException);
					updateFailed();
				}
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onAborted(HttpRequest request) {
				// The message is looked up by the HTTP return code, e.g. code 404 uses the key
				// Error_Http404.
				lastErrorMessage = I18n.get("Error_Http"+request.getReturnCode());
				downloadFailed();
			}
		};

		executeCyclePathRequest(cyclePathRequestListener);
	}

	/**
	 * The counter spans the whole run rather than one path and is reset when the run ends.
	 * Failures 1 to 4 append the id to the end of the queue; the 5th calls updateFailed.
	 */
	protected void downloadFailed() {
		errorDownloadCounter++;
		if (errorDownloadCounter < MAX_DOWNLOAD_ERRORS) {
			cyclePathIds.add(currentDownload);
			requestCyclePath();
		} else {
			updateFailed();
		}
	}

	/**
	 * Starts the request for currentDownload; the given listener receives the response or the
	 * abort.
	 */
	protected void executeCyclePathRequest(IHttpListener listener) {
		CyclePathRequest cpr = new CyclePathRequest(listener, currentDownload);
		cpr.start();
	}

	/**
	 * Clears the running flag and the retry counter so a later checkForUpdates can start again.
	 */
	protected void updateFailed() {
		updateRunning = false;
		errorDownloadCounter = 0;
		currentState = STATE_ERROR;
		if (listener != null) {
			listener.onStateChanged(STATE_ERROR);
		}
	}

	/**
	 * Finishes a run: if conflicts were recorded, removes tiles cached under their old primary
	 * keys and saves the critical paths again through CyclePathSaver. It then records
	 * remoteDataVersion and the current time, which updateRequired and isDailyUpdateRequired read
	 * next.
	 */
	protected void updateSucceeded() {
		// do some clean up 
		if (!criticalCyclePathIds.isEmpty()) {
			// remove outdated tiles
			ICache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
			// oldPrimaryKeys were read in changelogReceived, before the downloads replaced those
			// rows.
			for (Long primaryKey : oldPrimaryKeys) {
				if (cache != null && cache instanceof LinkedMapTilesCache) {
					LinkedMapTilesCache linkedCache = (LinkedMapTilesCache)cache;
					try {
						linkedCache.removeAllFiles(String.valueOf(primaryKey));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// update the routes
			List<CyclePath> criticalCyclePaths = getCriticalCyclePaths();
			CyclePathSaver cps = new CyclePathSaver(app, false);
			cps.execute(criticalCyclePaths.toArray(new CyclePath[criticalCyclePaths.size()]));
			criticalCyclePathIds.clear();
			oldPrimaryKeys.clear();
		}
		currentState = STATE_DONE;
		updateRunning = false;
		errorDownloadCounter = 0;
		lastErrorMessage = "";
		// The previous version is read only for the log line before it is overwritten.
		String localDataVersion = profileManager.getStatePreference(PREFS_STATE_KEY_DATA_VERSION);
		profileManager.setStatePreference(PREFS_STATE_KEY_DATA_VERSION, remoteDataVersion);
		MDVLogger.v("BENCHMARK", "Updating data done. from version ["+localDataVersion+"] to ["+remoteDataVersion+"] elapsed time: [ " + overallDuration + "]");
		overallDuration = 0;
		profileManager.setStatePreference(CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		if (listener != null) {
			listener.onStateChanged(STATE_DONE);
		}
	}

	/**
	 * True when more than UPDATE_INTERVAL has passed since the stored timestamp; a missing
	 * timestamp counts as 0, so the first check always runs.
	 */
	protected boolean isDailyUpdateRequired() {
		boolean updateRequired = false;
		String lastUpdates = profileManager.getStatePreference(CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP);
		if (lastUpdates == null) {
			lastUpdates = "0";
		}
		long timestamp = Long.parseLong(lastUpdates);
		if ((System.currentTimeMillis() - timestamp) > UPDATE_INTERVAL) {
			updateRequired = true;
		}
		return updateRequired;
	}

	/**
	 * Does nothing while a run is active or within 24 hours of the last successful run; the flag
	 * is set before the task starts, so a second call cannot start another fetch.
	 */
	public void checkForUpdates(final String changelogUrl) {
		if (!updateRunning && isDailyUpdateRequired()) {
			updateRunning = true;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					HttpGetRequest.request(changelogUrl, new IHttpListener() {
						@Override
						public void onResponseReceived(HttpRequest request) {
							changelogReceived(request.getInputStream());
						}
						@Override
						public void onContentUpdate(HttpRequest request) {
						}
						@Override
						public void onAborted(HttpRequest request) {
							updateRunning = false;
							lastErrorMessage = I18n.get("Error_Http"+request.getReturnCode());
							String localDataVersion = profileManager.getStatePreference(PREFS_STATE_KEY_DATA_VERSION);
							// Without any local data version there is no data to fall back on, so
							// the failure is reported as critical.
							currentState = localDataVersion == null ? STATE_CRITICAL_ERROR : STATE_ERROR;
							if (listener != null) {
								listener.onStateChanged(currentState);
							}
						}
					});
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * Works on the changesets kept by changelogReceived and recomputes the removed and updated ids
	 * against the paths saved at this moment.
	 */
	public void update() {
		// get the updated cycle paths
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// A new counter for each run, so progress restarts at 0 while total keeps the
				// count set by changelogReceived.
				progress = new AtomicLong(0);
				currentState = STATE_UPDATING;
				if (listener != null) {
					listener.onStateChanged(CyclePathsUpdater.STATE_UPDATING);
				}
				ChangesetProcessor processor = new ChangesetProcessor(changesets, dbHelper.getSavedOfficialCyclePathIdsAsList());
				processor.process();
				for (String officialId : processor.getRemoved()) {
					long oId = Long.valueOf(officialId);
					CyclePath cp = dbHelper.getCyclePathWithOfficialID(oId);
					dbHelper.deleteOfficialCyclePath(oId);
					// remove from every cache individually since we dont have a common cache interface
					if (cp == null || cp.getId() == -1) {
						continue;
					}
					// Tiles in each of the three caches are keyed by the local id as a string, so
					// each one is cleared separately.
					for (Class c : new Class[] {LinkedMapTilesCache.class, LinkedHybridMapTilesCache.class, LinkedSatMapTilesCache.class}) {
						try { 
							ICache cache = ExternalStorageManager.getInstance().getCache(c);
							if (cache != null && cache instanceof LinkedCache) {
								@SuppressWarnings("rawtypes")
								LinkedCache lc = (LinkedCache)cache;
								lc.removeAllFiles(String.valueOf(cp.getId()));
							}
						} catch (Exception e) {
							
						}
					}
				}
				cyclePathIds.addAll(processor.getUpdatedCyclePathIds());
				// With nothing to download, the run ends at once.
				if (cyclePathIds.isEmpty()) {
					updateSucceeded();
				} else {
					requestCyclePath();
				}
				return null;
			}
		};
		task.execute();
	}

	/**
	 * Replays the current state and progress to a newly set listener so it need not wait for the
	 * next event.
	 */
	public void setListener(CyclePathsUpdaterListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onStateChanged(this.currentState);
			listener.onProgress(progress.get(), total.get());
		}
	}

	/**
	 * No local version gives true and an empty remote version gives false; otherwise the integers
	 * are compared, e.g. local 7 with remote 9 gives true, and text that is not an integer gives
	 * false.
	 */
	public boolean updateRequired() {
		boolean updateRequired = false;
		String localDataVersion = profileManager.getStatePreference(PREFS_STATE_KEY_DATA_VERSION);
		if (localDataVersion == null) {
			// no local data version yet, so the data has to be loaded
			updateRequired = true;
		} else if (remoteDataVersion.length() == 0) {
			updateRequired = false;
		} else {
			// the data is up to date unless the remote version is newer than the local one
			MDVLogger.d(LOG_TAG, "local version: "+localDataVersion+" remote version "+remoteDataVersion);
			try {
				int local = Integer.parseInt(localDataVersion);
				int remote = Integer.parseInt(remoteDataVersion);
				updateRequired = remote > local;
			} catch (NumberFormatException e) {
				updateRequired = false;
				MDVLogger.w(LOG_TAG, "couldn't format version string: "+localDataVersion+" remote version "+remoteDataVersion);
			}
			
		}
		return updateRequired;
	}

	/**
	 * Parses the trimmed required version and compares it; with appVersion 12, " 10 " fits and
	 * "13" does not. Text that is not an integer makes Integer.parseInt throw.
	 */
	protected boolean appVersionFits(String requiredAppVersion) {
		boolean updateAvailable = false;

		int requiredAppV = Integer.parseInt(requiredAppVersion.trim());
		updateAvailable = appVersion >= requiredAppV;

		return updateAvailable;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public boolean isUpdateRunning() {
		return updateRunning;
	}

	public boolean isNeedsUserConfirmation() {
		return needsUserConfirmation;
	}

	public void setNeedsUserConfirmation(boolean needsUserConfirmation) {
		this.needsUserConfirmation = needsUserConfirmation;
	}

	public int getCurrentState() {
		return currentState;
	}

	/**
	 * Reads each critical path back from the database by official id, in the order of
	 * criticalCyclePathIds.
	 */
	public List<CyclePath> getCriticalCyclePaths() {
		List<CyclePath> retVal = new ArrayList<CyclePath>();
		for (String officialID : criticalCyclePathIds) {
			CyclePath cp = dbHelper.getCyclePathWithOfficialID(Long.parseLong(officialID));
			retVal.add(cp);
		}
		return retVal;
	}

	public long getTotal() {
		return total.longValue();
	}


	/**
	 * called when the changelog is received.
	 * triggers processing the list of changesets.
	 * 
	 * @param in the stream of the received changelog
	 */
	protected void changelogReceived(InputStream in) {
		// parse the changelog file
		final ChangelogParser parser = new ChangelogParser();
		parser.setListener(new IGenericProgressListener() {

			@Override
			public void onStarted() {
			}

			@Override
			public void onProgress(long progress, long total) {
			}

			@Override
			public void onFinished(boolean successful, String error) {
				// A failed parse is reported as critical, and the parser's own exception is sent
				// to the error reporter when there is one.
				if (!successful) {
					currentState = STATE_CRITICAL_ERROR;
					if (listener != null) {
						listener.onStateChanged(STATE_CRITICAL_ERROR);
					}
					if (parser.getLastError() != null) {
						ErrorReporter.getInstance().handleException(parser.getLastError());
					}
				} else {
					// check if an application update is required
					String requiredAppVersion = parser.getRequiredAppVersion();
					// An app too old for the data stops here with the fixed error code and leaves
					// the data unchanged.
					if (!appVersionFits(requiredAppVersion)) {
						currentState = STATE_APP_INCOMPATIBLE;
						lastErrorMessage = CyclePathsUpdater.CYCLE_PATHS_UPDATER_ERROR_WRONG_APP_VERSION;
						if (listener != null) {
							listener.onStateChanged(STATE_APP_INCOMPATIBLE);
						}
						updateRunning = false;
					} else {
						remoteDataVersion = parser.getDataVersion();
						// Even when no update is needed, updateSucceeded records the remote
						// version and timestamp, so the daily check waits another 24 hours.
						if (!updateRequired()) {
							updateSucceeded();
						} else {
							String localDataVersion = profileManager.getStatePreference(PREFS_STATE_KEY_DATA_VERSION);
							// Only changesets newer than the local version are kept; they stay in
							// the field for a later update() call.
							changesets = parser.getMostRecentChangesets(localDataVersion);						
							ChangesetProcessor processer = new ChangesetProcessor(changesets, dbHelper.getSavedOfficialCyclePathIdsAsList());
							processer.process();
							// total is set from this first processing pass so listeners know the
							// count before any download starts.
							total.set(processer.numberOfUpdatedCyclePaths());
							// Critical paths stop the check here; their current local ids go into
							// oldPrimaryKeys so that updateSucceeded can delete their tiles after
							// the paths are saved again.
							if (!processer.getCritical().isEmpty()) {
								currentState = STATE_POTENTIAL_CONFLICTS;
								// save both old and new (via updater)
								criticalCyclePathIds.addAll(processer.getCritical());
								for (String officialID : criticalCyclePathIds) {
									CyclePath cp = dbHelper.getCyclePathWithOfficialID(Long.parseLong(officialID));
									oldPrimaryKeys.add(cp.getId());
								}
								if (listener != null) {
									listener.onStateChanged(STATE_POTENTIAL_CONFLICTS);
								}
								updateRunning = false;
							} else if (needsUserConfirmation) {
								updateRunning = false;
								currentState = STATE_UPDATE_REQUIRED;
								if (listener != null) {
									listener.onStateChanged(STATE_UPDATE_REQUIRED);
								}
							} else {
								update();
							}
						}
					}
				}
			}		
		});
		// The result arrives through the listener set above, not as a return value.
		parser.parseChangelog(in);
	}

	/**
	 * Replaces the version that appVersionFits compares against.
	 */
	protected void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}
}
