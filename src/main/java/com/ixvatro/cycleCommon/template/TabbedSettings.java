package com.ixvatro.cycleCommon.template;

import android.os.Bundle;
import android.view.View;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * The route settings (layout tabbed_settings): the options for cycling and those for public
 * transport, each in a section of the screen. The widgets carry their preference key in their
 * tag; the app binds them.
 */
public abstract class TabbedSettings extends CycleCommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_settings);
		switchToMenu();
	}

	/**
	 * The choices become the base settings, which the next start of the app reads back.
	 */
	@Override
	protected void onPause() {
		ProfileManager.getInstance().commitCurrentPreferences();
		super.onPause();
	}

	/**
	 * Shows all options.
	 */
	protected void switchToMenu() {
		switchToPrivateTransportOptions();
		switchToPublicTransportOptions();
	}

	protected void switchToPrivateTransportOptions() {
		findViewById(R.id.settings_private_transport_options).setVisibility(View.VISIBLE);
	}

	protected void switchToPublicTransportOptions() {
		findViewById(R.id.settings_public_transport_options).setVisibility(View.VISIBLE);
	}
}
