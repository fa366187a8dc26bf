/*
 * Thin wrapper over android.util.Log under one tag, with one process-wide switch that silences all
 * three levels.
 */
package com.welvaren.tempaccount.util;

import android.util.Log;

/**
 * Log of the temp account module, printed only in debug mode. The flag is the module's own, so
 * TempUserManager.setDebugMode does not touch the host SDK's logging.
 */
public class Logger {
    private static final String TAG = "TempAccount";
    /**
     * volatile, so a switch made on one thread is seen by logging calls on other threads; logging
     * stays off until setDebugMode(true).
     */
    private static volatile boolean debugMode = false;

    private Logger() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Flow events. */
    public static void debug(String msg) {
        // Callers still build the message string when logging is off.
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    /** Values the flow works with (keys, ids, answers). */
    public static void info(String msg) {
        if (debugMode) {
            Log.i(TAG, msg);
        }
    }

    /** Requests and their answers. */
    public static void log(String msg) {
        if (debugMode) {
            Log.v(TAG, msg);
        }
    }
}
