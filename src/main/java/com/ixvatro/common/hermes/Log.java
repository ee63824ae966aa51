package com.ixvatro.common.hermes;

import com.ixvatro.common.util.MDVLogger;

/**
 * Log of the navigation and the requests it relies on.
 */
public class Log {

	public static void d(String tag, String message) {
		MDVLogger.d(tag, message);
	}
}
