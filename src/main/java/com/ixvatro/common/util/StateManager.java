package com.ixvatro.common.util;

import android.app.Application;

/**
 * Tracks which screen (state) the app is in, for the usage statistics. The statistics service
 * itself (Google Analytics) is not part of this build: starting it only records the tracking id,
 * and state changes are logged.
 */
public class StateManager {

	private static StateManager instance;

	private String currentState = null;
	private String trackingId = null;

	public static synchronized StateManager getInstance() {
		if (instance == null)
			instance = new StateManager();
		return instance;
	}

	public synchronized void changeToState(String state) {
		currentState = state;
		if (trackingId != null)
			MDVLogger.v("StateManager", "State " + state);
	}

	public synchronized String getCurrentState() {
		return currentState;
	}

	public synchronized void startGoogleAnalytics(String trackingId, Application application) {
		this.trackingId = trackingId;
	}

	public synchronized void stopGoogleAnalytics() {
		trackingId = null;
	}
}
