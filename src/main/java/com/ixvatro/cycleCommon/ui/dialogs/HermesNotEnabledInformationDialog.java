/*
 * Shows an information dialog with a title, a message and one close button labelled OK. It takes
 * no callback, so closing it changes nothing else.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;

/**
 * Tells that the navigation guides along cycle routes only.
 */
public class HermesNotEnabledInformationDialog {

	private final Activity activity;

	public HermesNotEnabledInformationDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.hermes_turn_on);
		builder.setMessage(R.string.hermes_not_enabled_information);
		builder.setCloseButtonText(R.string.ok);
		builder.create().show();
	}
}
