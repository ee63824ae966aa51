package com.ixvatro.common.util;

import android.util.Log;

/**
 * The project's logger: forwards to android.util.Log with the given tag.
 */
public class MDVLogger {

	public static void v(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void e(String tag, String message, Throwable t) {
		Log.e(tag, String.valueOf(message), t);
	}

	/**
	 * Logs the detail after the message; a Throwable also gets its stack trace.
	 */
	public static void e(String tag, String message, Object detail) {
		if (detail instanceof Throwable)
			e(tag, message, (Throwable) detail);
		else
			Log.e(tag, message + ": " + detail);
	}
}
