package com.ixvatro.cycleCommon.controllers;

/**
 * Told by the CyclePathsUpdater about its state (CyclePathsUpdater.STATE_*) and how many paths of
 * the run are done. Called on the updater's background threads.
 */
public interface CyclePathsUpdaterListener {
	void onStateChanged(int state);

	void onProgress(long progress, long total);
}
