/*
 * Shows a dialog with one checkbox for keeping the screen on, preset from the stored preference.
 * The start button stores the checkbox state and then calls turnHermesOn on the app for the given
 * path. Cancel only dismisses the dialog. The caller's dismiss listener is attached to the dialog,
 * so it runs after either button.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Starts the navigation (Hermes) along a cycle path after the user set its options: whether the
 * screen stays on while navigating (preference
 * prefs_key_hermes_automatic_keepscreenonoption_enabled).
 */
public class HERMESSettingDialog {

	private static final String KEEP_SCREEN_ON = "prefs_key_hermes_automatic_keepscreenonoption_enabled";

	private final Activity activity;

	public HERMESSettingDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(final CycleCommonApp app, DialogInterface.OnDismissListener dismissListener, final CyclePath cyclePath) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.hermes_turn_on);
		builder.setSubTitle(cyclePath.getTitle());
		final CheckBox keepScreenOn = new CheckBox(activity);
		keepScreenOn.setText(R.string.hermes_keep_screen_on);
		// The value is kept as the string true or false, not as a boolean. A missing key reads as
		// true, so the box starts checked. Any other string parses as false.
		keepScreenOn.setChecked(Boolean.parseBoolean(ProfileManager.getInstance().getMyPreferences().getString(KEEP_SCREEN_ON, "true")));
		builder.setContentView(keepScreenOn);
		builder.setPositiveButton(R.string.hermes_start, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The state is written with commit before turnHermesOn runs, so the preference is
				// already stored when navigation is turned on.
				ProfileManager.getInstance().getMyPreferences().edit()
						.putString(KEEP_SCREEN_ON, String.valueOf(keepScreenOn.isChecked())).commit();
				app.turnHermesOn(cyclePath);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomDialogDesigner dialog = builder.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}
}
