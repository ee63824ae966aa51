/*
 * Asks whether a set of stored cycle paths shall be deleted and then deletes them. show puts up a
 * yes/no question that names how many ids there are; yes calls delete. delete loads each path from
 * the database helper, shows a progress dialog and hands the paths to a CyclePathRemover. The
 * remover's callbacks are passed on to the caller's listener, and the progress dialog is dismissed
 * just before the listener hears the end.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Asks whether the chosen cycle paths shall be deleted, then removes them all with a progress
 * dialog. The listener hears the end of the removal.
 */
public class BatchDeletionDialog {

	private final Activity activity;
	private final CyclePathDBHelper dbHelper;

	public BatchDeletionDialog(Activity activity, CyclePathDBHelper dbHelper) {
		this.activity = activity;
		this.dbHelper = dbHelper;
	}

	public void show(final Set<Long> cyclePathIds, final IGenericProgressListener listener) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.delete);
		// $AMOUNT$ becomes the number of ids, e.g. a set of 3 ids gives 3; it counts ids, not the
		// paths later found in the database.
		builder.setMessage(activity.getString(R.string.batch_delete_question).replace("$AMOUNT$", String.valueOf(cyclePathIds.size())));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The set is copied into a new list, so the removal works on the ids as they were
				// when yes was tapped.
				delete(new ArrayList<Long>(cyclePathIds), listener);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void delete(List<Long> ids, final IGenericProgressListener listener) {
		List<CyclePath> cyclePaths = new ArrayList<CyclePath>();
		// Ids with no stored path are dropped, so the remover may get fewer paths than the
		// question named, or none at all.
		for (Long id : ids) {
			CyclePath cp = dbHelper.getCyclePath(id);
			if (cp != null) {
				cyclePaths.add(cp);
			}
		}

		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.deleting);
		builder.setShowProgress(true);
		final Dialog progress = builder.create();
		// Not cancelable: the dialog goes away only when the remover reports the end.
		progress.setCancelable(false);
		progress.show();

		// Each callback is passed to the caller's listener without a null check, so that listener
		// must not be null.
		new CyclePathRemover(dbHelper, new IGenericProgressListener() {
			@Override
			public void onStarted() {
				listener.onStarted();
			}

			@Override
			public void onProgress(long current, long total) {
				listener.onProgress(current, total);
			}

			@Override
			public void onFinished(boolean successful, String error) {
				// The progress dialog is dismissed first, whether the removal succeeded or failed.
				progress.dismiss();
				listener.onFinished(successful, error);
			}
		}, activity.getApplicationContext()).execute(cyclePaths.toArray(new CyclePath[cyclePaths.size()]));
	}
}
