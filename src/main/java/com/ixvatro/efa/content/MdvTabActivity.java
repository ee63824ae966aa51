package com.ixvatro.efa.content;

import android.app.TabActivity;

/**
 * Base of the EFA apps' tab screens. Here only what the map's choice dialogs use: the listener
 * that hears which item was chosen.
 */
public abstract class MdvTabActivity extends TabActivity {

	public interface DialogResponseListener {
		void onItemSelected(String command);

		void onCancel();
	}
}
