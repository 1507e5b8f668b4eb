/*
 * Thin static wrappers over android.util.Log, so that every library message is logged at its
 * chosen level under the same tag.
 */
package com.valravik.android.logging;

import android.util.Log;

/**
 * The library's log, under one tag.
 */
public class PyzeLog {
    private static final String TAG = "Pyze";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * The tag argument is not a Log tag but a prefix to the message; e.g. error("Sync", "failed")
     * logs "Sync failed" under Pyze.
     */
    public static void error(String tag, String message) {
        Log.e(TAG, tag + " " + message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
