/*
 * Thin wrapper around android.util.Log. Debug, warning, info and verbose output is written only
 * when the active backend reports logging enabled, while errors and stack traces are always
 * written.
 */
package de.rendavia.mticket.common;

import android.util.Log;

import de.rendavia.ticketkauf.backend.BackendManager;

public class LogCat {
    private static final boolean LONG_MSGS = true;

    public static void d(final String TAG, final String msg) {
        if (BackendManager.getActiveBackend().isLoggingEnabeled()) {
            Log.d(TAG, msg);
        }
    }

    public static void e(final String TAG, final String msg) {
        Log.e(TAG, msg);
    }

    public static void w(final String TAG, final String msg) {
        if (BackendManager.getActiveBackend().isLoggingEnabeled()) {
            Log.w(TAG, msg);
        }
    }

    public static void i(final String TAG, final String msg) {
        if (BackendManager.getActiveBackend().isLoggingEnabeled()) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Messages longer than 4000 characters are logged in 4000-character pieces by recursion, so
     * 9000 characters become entries of 4000, 4000 and 1000.
     */
    public static void v(final String TAG, final String msg) {
        if (BackendManager.getActiveBackend().isLoggingEnabeled()) {
            if (LONG_MSGS && (msg.length() > 4000)) {
                Log.v(TAG, msg.substring(0, 4000));
                v(TAG, msg.substring(4000));
            } else {
                Log.v(TAG, msg);
            }
        }
    }

    public static void stackTrace(final String TAG, final String msg, final Exception e) {
        Log.e(TAG, msg);
        // The trace goes to standard error rather than through Log with the tag.
        e.printStackTrace();
    }

}
