package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting library, which no package registry serves here.
 * Only the members the app calls; reports go to the log instead of the Crashlytics service.
 */
public class Crashlytics {

	private static v controller;

	/**
	 * Starts crash reporting: uncaught exceptions are logged before the default handler runs.
	 */
	public static synchronized void start(Context context) {
		if (controller != null)
			return;
		controller = new v();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				new P(controller, new java.util.Date(), thread, throwable).run();
				if (previous != null)
					previous.uncaughtException(thread, throwable);
			}
		});
	}
}
