package com.ixvatro.common.util;

/**
 * Progress of a long-running job: started, progress (done of total) and the result.
 */
public interface IGenericProgressListener {
	void onStarted();

	void onProgress(long progress, long total);

	void onFinished(boolean successful, String error);
}
