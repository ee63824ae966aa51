/*
 * Static start-up helpers: one forces the AsyncTask class to load, and the other installs a
 * process-wide uncaught exception handler that forwards to an HTTP-reporting listener.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.ticketkauf.exceptionhandler.eosDirectHTTPExceptionHandler;
import de.rendavia.ticketkauf.exceptionhandler.eosExceptionHandlerComposite;

public class Utils {
	
	public static void initializeAsyncTask() {
		try {
			// Loading the class here initializes it on the calling thread.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			// silently ignored
		}
	}

	public static void setExceptionHandler(final Context context) {
		eosExceptionHandlerComposite compositeHandler = new eosExceptionHandlerComposite();
		compositeHandler.addExceptionListener(new eosDirectHTTPExceptionHandler(context));
		Thread.setDefaultUncaughtExceptionHandler(compositeHandler);
	}

}
