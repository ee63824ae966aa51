/*
 * Startup activity that registers MainScreen through setMainClass when constructed and starts
 * Crashlytics once the inherited onCreate has finished.
 */
package com.ixvatro.VVSCyclePlanner;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.ixvatro.cycleCommon.template.MainScreen;

public class StartupScreen extends com.ixvatro.template.StartupScreen {

	public StartupScreen() {
		setMainClass(MainScreen.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    Crashlytics.start(this);
	}
}
