package com.crashlytics.android;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Crashlytics library's (obfuscated) crash handler controller that P calls:
 * while not closed (m false) it records a crash, here in the log.
 */
final class v {
	final AtomicBoolean m = new AtomicBoolean(false);

	static void access$6500(v controller, Date date, Thread thread, Throwable throwable) {
		Log.e("Crashlytics", "Crash at " + date + " in thread " + thread.getName(), throwable);
	}
}
