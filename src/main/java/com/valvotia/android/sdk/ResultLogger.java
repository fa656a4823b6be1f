package com.valvotia.android.sdk;

import android.util.Log;

/** Logs the result codes and messages of the lyrics data parser. */
final class ResultLogger {
    private ResultLogger() {
    }

    static void log(int code) {
        Log.w(SdkLog.TAG, "result " + code);
    }

    static void log(String message) {
        Log.w(SdkLog.TAG, message);
    }
}
