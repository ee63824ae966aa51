package com.ixvatro.cycleCommon.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.ui.ContextMenuEditCyclePath;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rows of a list of cycle paths (a cursor of CyclePathDBHelper): thumbnail, title and length; in
 * edit mode a selection box (the rows whose ids are in the checked set), else the menu button when
 * there is a menu. A path that is being saved shows its download with pause or resume and cancel;
 * as a download listener the adapter follows the downloads.
 */
public class CyclePathCursorAdapter extends CursorAdapter implements CyclePathDownloader.CyclePathDownloadListener {

	private final CyclePathDBHelper dbHelper;
	private final ImageLoader imageLoader;
	private final CyclePathDownloader.CyclePathDownloadUserActions userActions;
	private final boolean editMode;
	private final ContextMenuEditCyclePath contextMenu;
	private final CompoundButton.OnCheckedChangeListener checkListener;
	private final Set<Long> checked;
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	/**
	 * The downloads of paths, by row id.
	 */
	private final Map<Long, DownloadState> downloads = new LinkedHashMap<Long, DownloadState>();

	public CyclePathCursorAdapter(Context context, Cursor cursor, CyclePathDBHelper dbHelper, ImageLoader imageLoader,
			CyclePathDownloader.CyclePathDownloadUserActions userActions, boolean editMode,
			ContextMenuEditCyclePath contextMenu, CompoundButton.OnCheckedChangeListener checkListener, Set<Long> checked) {
		super(context, cursor, false);
		this.dbHelper = dbHelper;
		this.imageLoader = imageLoader;
		this.userActions = userActions;
		this.editMode = editMode;
		this.contextMenu = contextMenu;
		this.checkListener = checkListener;
		this.checked = checked;
	}

	/**
	 * The path of the row with its legs (the map shows a saved route from them).
	 */
	@Override
	public CyclePath getItem(int position) {
		Cursor c = (Cursor) super.getItem(position);
		if (c == null)
			return null;
		CyclePath cp = dbHelper.readCyclePath(c);
		dbHelper.loadPartialTrips(cp);
		return cp;
	}

	/**
	 * Takes over the downloads that run (e.g. those the app reports when the adapter registers).
	 */
	public void setCurrentDownloads(Map<CyclePath, DownloadState> currentDownloads) {
		synchronized (downloads) {
			downloads.clear();
			if (currentDownloads != null) {
				for (Map.Entry<CyclePath, DownloadState> e : currentDownloads.entrySet()) {
					downloads.put(e.getKey().getId(), e.getValue());
				}
			}
		}
		notifyDataSetChanged();
	}

	public Collection<DownloadState> getCurrentDownloadStates() {
		synchronized (downloads) {
			return new ArrayList<DownloadState>(downloads.values());
		}
	}

	public boolean cyclePathIsDownloading(long cyclePathId) {
		synchronized (downloads) {
			return downloads.containsKey(cyclePathId);
		}
	}

	private DownloadState download(long cyclePathId) {
		synchronized (downloads) {
			return downloads.get(cyclePathId);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.cyclepaths_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		boolean official = cursor.getInt(cursor.getColumnIndexOrThrow("type")) == CyclePath.TYPE_OFFICIAL_CYCLE_PATH;
		String length = cursor.getString(cursor.getColumnIndexOrThrow("length"));
		String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb_uri"));

		((TextView) view.findViewById(R.id.cyclepaths_list_item_title))
				.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		// Official paths give their length in plain km, saved routes with the unit.
		((TextView) view.findViewById(R.id.cyclepaths_list_item_length)).setText(official && length != null
				? context.getString(R.string.cyclepaths_length_km).replace("$LENGTH$", length) : length);

		ImageView thumbnail = (ImageView) view.findViewById(R.id.cyclepaths_list_item_thumbnail);
		if (official) {
			if (thumb == null) {
				thumb = Image.thumbnailPath(cursor.getLong(cursor.getColumnIndexOrThrow("official_id")));
			}
			imageLoader.displayImage(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl + thumb, thumbnail,
					R.drawable.black_triptype_cycle_thumb);
		} else {
			// A saved route names the drawable of its trip type.
			int resId = thumb == null ? 0 : context.getResources().getIdentifier(thumb, "drawable", context.getPackageName());
			thumbnail.setImageResource(resId > 0 ? resId : R.drawable.black_triptype_cycle_thumb);
		}

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cyclepaths_list_item_checkbox);
		checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked != null && checked.contains(id));
		checkBox.setOnCheckedChangeListener(checkListener);

		View menu = view.findViewById(R.id.cyclepaths_list_item_menu);
		menu.setVisibility(!editMode && contextMenu != null ? View.VISIBLE : View.GONE);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contextMenu.onClicked(id);
			}
		});

		bindDownload(view, context, id, cursor.getInt(cursor.getColumnIndexOrThrow("locally_stored")),
				cursor.getInt(cursor.getColumnIndexOrThrow("save_later")) == 1);
	}

	/**
	 * A running download shows its progress with pause and cancel, a paused one (or one the app no
	 * longer runs, a partly stored path) resume and cancel, a path to be saved later the note with
	 * resume and cancel.
	 */
	private void bindDownload(View view, Context context, final long id, int locallyStored, boolean saveLater) {
		DownloadState state = download(id);
		View download = view.findViewById(R.id.cyclepaths_list_item_download);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.cyclepaths_list_item_progress);
		TextView status = (TextView) view.findViewById(R.id.cyclepaths_list_item_status);
		View pause = view.findViewById(R.id.cyclepaths_list_item_pause);
		View resume = view.findViewById(R.id.cyclepaths_list_item_resume);
		View cancel = view.findViewById(R.id.cyclepaths_list_item_cancel);
		boolean unfinished = state != null || locallyStored == CyclePath.LOCALLY_STORED_PARTIAL;
		download.setVisibility(unfinished && !editMode ? View.VISIBLE : View.GONE);
		if (!unfinished) {
			return;
		}
		// A path to be saved later waits in the app's queue until the user resumes it.
		boolean running = state != null && !state.isPaused() && !saveLater;
		progress.setProgress(state != null ? state.progressPercent() : 0);
		progress.setVisibility(saveLater ? View.GONE : View.VISIBLE);
		if (saveLater) {
			status.setText(R.string.save_later_enabled);
		} else if (running) {
			status.setText(state.progressPercent() + " %");
		} else {
			status.setText(R.string.cyclepaths_download_paused);
		}
		pause.setVisibility(running ? View.VISIBLE : View.GONE);
		resume.setVisibility(running ? View.GONE : View.VISIBLE);

		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userActions.onPauseAction(dbHelper.getCyclePath(id), new IGenericProgressListener() {
					@Override
					public void onStarted() {
					}

					@Override
					public void onProgress(long progress, long total) {
					}

					@Override
					public void onFinished(boolean successful, String error) {
						changed();
					}
				});
			}
		});
		resume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userActions.onResumeAction(dbHelper.getCyclePath(id));
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userActions.onCancelAction(dbHelper.getCyclePath(id));
			}
		});
	}

	/**
	 * Shows the downloads' changes, on the main thread.
	 */
	private void changed() {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Reads the rows again (a path's stored state changed), on the main thread.
	 */
	private void reload() {
		mainThread.post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (getCursor() != null && !getCursor().isClosed()) {
					getCursor().requery();
				}
				notifyDataSetChanged();
			}
		});
	}

	private DownloadState stateOf(CyclePath cp) {
		synchronized (downloads) {
			DownloadState state = downloads.get(cp.getId());
			if (state == null) {
				state = new DownloadState(cp.getId());
				downloads.put(cp.getId(), state);
			}
			return state;
		}
	}

	@Override
	public void onDownloadStarted(CyclePath cp) {
		stateOf(cp).setPaused(false);
		reload();
	}

	@Override
	public void onDownloadProgress(CyclePath cp, long progress, long total) {
		DownloadState state = stateOf(cp);
		state.setPaused(false);
		state.setProgress(progress, total);
		changed();
	}

	@Override
	public void onDownloadFinished(CyclePath cp) {
		synchronized (downloads) {
			downloads.remove(cp.getId());
		}
		reload();
	}

	@Override
	public void onDownloadPaused(CyclePath cp) {
		stateOf(cp).setPaused(true);
		changed();
	}

	@Override
	public void onDownloadCancelled(CyclePath cp) {
		synchronized (downloads) {
			downloads.remove(cp.getId());
		}
		reload();
	}

	@Override
	public void onDownloadError(CyclePath cp, int returnCode) {
		stateOf(cp).setPaused(true);
		changed();
	}
}
