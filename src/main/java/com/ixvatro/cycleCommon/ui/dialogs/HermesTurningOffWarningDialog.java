/*
 * Builds a yes/no dialog that asks whether navigation shall be turned off, but does not show it;
 * the caller shows it. Yes runs the listener the caller passed in, as given. No only dismisses the
 * dialog.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;

/**
 * Asks before leaving a screen whether the running navigation shall end; the listener hears yes.
 */
public class HermesTurningOffWarningDialog {

	public Dialog create(Activity activity, DialogInterface.OnClickListener turnOffListener) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.hermes_turn_off);
		builder.setMessage(R.string.hermes_turn_off_question);
		builder.setPositiveButton(R.string.yes, turnOffListener);
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
