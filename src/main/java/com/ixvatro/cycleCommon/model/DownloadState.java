package com.ixvatro.cycleCommon.model;

/**
 * Where the download of a cycle path for offline use stands: files done of all files, and whether
 * the user paused it.
 */
public class DownloadState {

	private final long cyclePathId;
	private long progress;
	private long total;
	private boolean paused;

	public DownloadState(long cyclePathId) {
		this.cyclePathId = cyclePathId;
	}

	public long getCyclePathId() {
		return cyclePathId;
	}

	public long getProgress() {
		return progress;
	}

	public long getTotal() {
		return total;
	}

	public void setProgress(long progress, long total) {
		this.progress = progress;
		this.total = total;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Whole percent done, 0 while the total is not known yet.
	 */
	public int progressPercent() {
		return total > 0 ? (int) (progress * 100 / total) : 0;
	}
}
