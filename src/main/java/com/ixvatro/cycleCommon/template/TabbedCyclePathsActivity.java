/*
 * Drives the official cycle path tab through currentState. onCreate and onResume build the list,
 * and a tap opens the details page (state 3) or calls the subclass's switchToMap. Back from
 * details returns to the list. While resumed, the activity listens to the app's CyclePathsUpdater;
 * its state and progress callbacks are posted to the UI thread to update the status line, and a
 * finished update refills the list. Download actions from list rows go to the app, with resumes
 * limited by the number of active downloads.
 */
package com.ixvatro.cycleCommon.template;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathListsHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdaterListener;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;
import com.ixvatro.efa.basic.Odv;

import java.util.TreeSet;

/**
 * The tab of the official cycle paths: their list with a search box and the state of the update
 * of their data, which the user confirms where it needs that (on mobile data, or when saved paths
 * change). A path is shown on the map, or first on its details page where the app has one.
 */
public abstract class TabbedCyclePathsActivity extends CyclepathsListBaseActivity implements CyclePathsUpdaterListener {

	/** currentState of the details page. */
	private static final int STATE_DETAILS = 3;

	protected CyclePath selectedCyclePath;

	protected CyclepathPresenter cyclepathPresenter;

	private final CyclePathListsHelper listsHelper = new CyclePathListsHelper();

	private String searchText = null;

	private final CyclePathDownloader.CyclePathDownloadUserActions downloadActions = new CyclePathDownloader.CyclePathDownloadUserActions() {

		@Override
		public void onResumeAction(CyclePath cyclePath) {
			// A resume starts only while fewer than two downloads are active; with two or more,
			// the user gets a toast instead. The toast is posted to the UI thread so it works
			// whichever thread calls this.
			if (CyclePathDownloader.getActiveDownloads() < 2) {
				getCycleCommonApp().resumeDownload(cyclePath);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TabbedCyclePathsActivity.this, R.string.toomany_active_downloads, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void onPauseAction(CyclePath cyclePath, IGenericProgressListener listener) {
			getCycleCommonApp().pauseDownload(cyclePath, listener);
		}

		@Override
		public void onCancelAction(CyclePath cyclePath) {
			// Only the finish matters: the list is refilled so the cancelled row is redrawn.
			// refreshList does this only while the list is showing.
			getCycleCommonApp().cancelDownload(cyclePath, new IGenericProgressListener() {
				@Override
				public void onStarted() {
				}

				@Override
				public void onProgress(long progress, long total) {
				}

				@Override
				public void onFinished(boolean successful, String error) {
					refreshList();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// listType must be set before switchToList, whose fillList passes it to the list helper.
		listType = CyclePathDBHelper.LIST_OFFICIAL;
		ImageLoader imageLoader = new ImageLoader(this, getCycleCommonApp().getImagesCache());
		cyclepathPresenter = getCycleCommonApp().createCyclePathPresenter(this, this, getCycleCommonApp().getDBHelper(), imageLoader);
		switchToList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// States other than 1 (the list) and 3 (details) rebuild the list; for example, after
		// exitListState sets 0. The list state only refills its data, and the details page is left
		// as it was.
		if (currentState != 1 && currentState != STATE_DETAILS) {
			switchToList();
		} else if (currentState == 1) {
			refreshList();
		}
		// The updater may be null. When present, this tab is its listener only while resumed, and
		// onPause clears the listener.
		CyclePathsUpdater updater = getCycleCommonApp().cyclePathsUpdater;
		if (updater != null) {
			updater.setListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CyclePathsUpdater updater = getCycleCommonApp().cyclePathsUpdater;
		if (updater != null) {
			updater.setListener(null);
		}
		// fillList registered the adapter as a download listener. It is removed here so the rows
		// of a paused tab no longer receive download updates.
		ListView list = (ListView) findViewById(R.id.list);
		if (list != null && list.getAdapter() instanceof CyclePathCursorAdapter) {
			getCycleCommonApp().removeDownloadListener((CyclePathCursorAdapter) list.getAdapter());
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the details page returns to the list; from anywhere else the base class
		// decides.
		if (currentState == STATE_DETAILS) {
			switchToList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void switchToList() {
		super.switchToList();
		// Runs after the base class has switched views, because fillList looks up R.id.list and
		// does nothing when it is absent.
		fillList();
	}

	@Override
	protected void searchTextChanged(String text) {
		// Blank or whitespace-only text clears the filter to null; otherwise the trimmed text
		// filters, so "  Ring " becomes "Ring".
		searchText = text.trim().length() == 0 ? null : text.trim();
		fillList();
	}

	/**
	 * Shows the path on the map; where the point is not null, centred on it.
	 */
	protected abstract void switchToMap(Odv targetPoint);

	/**
	 * Leaves the list: the keyboard of the search box goes away and the list is built anew when
	 * the tab shows again.
	 */
	protected void exitListState() {
		// State 0 makes the next onResume rebuild the list through switchToList. searchBox may be
		// null, and then the keyboard is left alone.
		currentState = 0;
		InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (input != null && searchBox != null) {
			input.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}

	/**
	 * Removes the views of the list or details page.
	 */
	protected void cleanupViews() {
		ListView list = (ListView) findViewById(R.id.list);
		if (list != null && list.getAdapter() instanceof CyclePathCursorAdapter) {
			getCycleCommonApp().removeDownloadListener((CyclePathCursorAdapter) list.getAdapter());
			((CyclePathCursorAdapter) list.getAdapter()).changeCursor(null);
		}
		((LinearLayout) findViewById(R.id.routing_activity_content)).removeAllViews();
	}

	private void fillList() {
		ListView list = (ListView) findViewById(R.id.list);
		if (list == null) {
			return;
		}
		// A tapped row's item is its CyclePath. The config decides whether the details page comes
		// first or the map directly; null means no centre point.
		listsHelper.changeDisplayedData(getCycleCommonApp(), downloadActions, 0, listType, searchText, false, list,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						selectedCyclePath = (CyclePath) parent.getAdapter().getItem(position);
						if (AppConfig.getInstance().CyclePathsActivity_HasDetailsPage) {
							switchToDetails();
						} else {
							switchToMap(null);
						}
					}
				}, false, null, null, null, new TreeSet<Long>());
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data));
		// The cast relies on changeDisplayedData having installed a CyclePathCursorAdapter. The
		// value returned when registering it as a download listener is handed to the adapter, so
		// rows reflect downloads already running.
		CyclePathCursorAdapter adapter = (CyclePathCursorAdapter) list.getAdapter();
		adapter.setCurrentDownloads(getCycleCommonApp().addDownloadListener(adapter));
	}

	private void refreshList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The state is checked when the runnable runs, so a refresh queued before the user
				// left the list does nothing.
				if (currentState == 1) {
					fillList();
				}
			}
		});
	}

	private void switchToDetails() {
		// The state is set and the list views are removed before the presenter's view fills
		// routing_activity_content. The path's images are loaded first so the presenter can show
		// them.
		currentState = STATE_DETAILS;
		cleanupViews();
		getCycleCommonApp().getDBHelper().loadImages(selectedCyclePath);
		((LinearLayout) findViewById(R.id.routing_activity_content)).addView(cyclepathPresenter.showCyclePath(selectedCyclePath),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onStateChanged(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showUpdateState(state);
			}
		});
		// The refresh posts its own runnable after the status update has been posted, so the
		// status line changes before the list is refilled.
		if (state == CyclePathsUpdater.STATE_DONE) {
			refreshList();
		}
	}

	@Override
	public void onProgress(final long progress, final long total) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CyclePathsUpdater updater = getCycleCommonApp().cyclePathsUpdater;
				// Progress is shown only while the updater still reports STATE_UPDATING, so a late
				// callback cannot overwrite the text of a later state. For example, progress 3 of
				// 10 replaces $PROGRESS$ with 3 and $TOTAL$ with 10.
				if (updateStatusView != null && updater != null && updater.getCurrentState() == CyclePathsUpdater.STATE_UPDATING) {
					updateStatusView.setText(getString(R.string.cycle_paths_updating).replace("$PROGRESS$", String.valueOf(progress))
							.replace("$TOTAL$", String.valueOf(total)));
				}
			}
		});
	}

	/**
	 * Shows what the update does; where it waits for the user, a tap on the line starts it.
	 */
	private void showUpdateState(int state) {
		if (updateStatusView == null) {
			return;
		}
		final CyclePathsUpdater updater = getCycleCommonApp().cyclePathsUpdater;
		// Cleared first so that only the two waiting states below leave the line tappable.
		updateStatusView.setOnClickListener(null);
		updateStatusView.setVisibility(View.VISIBLE);
		switch (state) {
		case CyclePathsUpdater.STATE_UPDATING:
			// On entering the updating state the line shows 0 of the updater's total until the
			// first progress callback.
			updateStatusView.setText(getString(R.string.cycle_paths_updating).replace("$PROGRESS$", "0")
					.replace("$TOTAL$", String.valueOf(updater.getTotal())));
			break;
		case CyclePathsUpdater.STATE_UPDATE_REQUIRED:
		case CyclePathsUpdater.STATE_POTENTIAL_CONFLICTS:
			updateStatusView.setText(state == CyclePathsUpdater.STATE_UPDATE_REQUIRED ? R.string.cycle_paths_update_required
					: R.string.cycle_paths_update_conflicts);
			updateStatusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap records the user's consent and then starts the update.
					updater.setNeedsUserConfirmation(false);
					updater.update();
				}
			});
			break;
		case CyclePathsUpdater.STATE_APP_INCOMPATIBLE:
			updateStatusView.setText(R.string.cycle_paths_app_incompatible);
			break;
		case CyclePathsUpdater.STATE_ERROR:
		case CyclePathsUpdater.STATE_CRITICAL_ERROR:
			updateStatusView.setText(R.string.cycle_paths_update_error);
			break;
		default:
			// Any state not listed, for example STATE_DONE, hides the line.
			updateStatusView.setVisibility(View.GONE);
			break;
		}
	}
}
