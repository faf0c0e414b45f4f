/*
 * Forwards log lines to android.util.Log at debug, info, warning and error levels under one fixed
 * tag.
 */
package com.fenlania.internal.util;

import android.util.Log;

/**
 * Writes the SDK's log lines under its own tag.
 */
public class Logger {

    private static final String TAG = "TRLogTag";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * Only this overload logs under the caller's tag instead of TAG.
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
