/*
 * Asks whether a cycle path's files shall be fetched now or later, then starts a CyclePathSaver
 * with that choice. Both buttons go through save, so the path is saved either way and only the
 * timing differs. If the checkbox is ticked, save first stores false under dialog_save_cycle_path,
 * then dismisses the dialog and starts the saver. The caller's dismiss listener is attached to the
 * dialog, so it runs after either button.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Saves a cycle path for offline use: its files are fetched now, or later when the user resumes
 * the download. The user can choose not to be asked again (preference dialog_save_cycle_path);
 * then paths are saved now.
 */
public class CyclePathSaveDialog {

	private final Context context;
	private final CycleCommonApp app;
	private final DialogInterface.OnDismissListener dismissListener;

	public CyclePathSaveDialog(Context context, CycleCommonApp app, DialogInterface.OnDismissListener dismissListener) {
		this.context = context;
		this.app = app;
		this.dismissListener = dismissListener;
	}

	public void show(final CyclePath cyclePath) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(cyclePath.getTitle());
		builder.setMessage(R.string.save_cycle_path_message);
		// The checkbox is read only when a button is tapped, so its state at that moment is what
		// counts.
		final CheckBox dontAsk = new CheckBox(context);
		dontAsk.setText(R.string.save_cycle_path_dont_ask);
		builder.setAdditionalContentView(dontAsk);
		builder.setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save(dialog, cyclePath, true, dontAsk.isChecked());
			}
		});
		builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save(dialog, cyclePath, false, dontAsk.isChecked());
			}
		});
		CustomDialogDesigner dialog = builder.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}

	private void save(DialogInterface dialog, CyclePath cyclePath, boolean now, boolean dontAskAgain) {
		if (dontAskAgain) {
			// commit writes at once, so the preference is stored before the saver starts.
			ProfileManager.getInstance().getMyPreferences().edit().putBoolean("dialog_save_cycle_path", false).commit();
		}
		dialog.dismiss();
		// The true or false from the button tells the saver whether to fetch the files now or
		// later.
		new CyclePathSaver(app, now).execute(cyclePath);
	}
}
