/*
 * Writes debug and info messages under SdkLog.TAG and calls String.format only after
 * Log.isLoggable accepts the level, so a disabled level costs no formatting.
 */
package com.valvotia.android.sdk;

import android.util.Log;

/** Formatted logging; the message is formatted only when the level is logged. */
final class Logger {
    private Logger() {
    }

    /**
     * Lets callers pass the format arguments as one array.
     */
    static Object[] arguments(Object... arguments) {
        return arguments;
    }

    static void debug(String format, Object[] arguments) {
        if (Log.isLoggable(SdkLog.TAG, Log.DEBUG)) {
            Log.d(SdkLog.TAG, String.format(format, arguments));
        }
    }

    static void info(String format, Object[] arguments) {
        if (Log.isLoggable(SdkLog.TAG, Log.INFO)) {
            Log.i(SdkLog.TAG, String.format(format, arguments));
        }
    }
}
