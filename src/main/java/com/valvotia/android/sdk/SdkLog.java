/*
 * Writes debug messages to the Android log under one shared tag.
 */
package com.valvotia.android.sdk;

import android.util.Log;

final class SdkLog {
    static final String TAG = "Valvotia";

    private SdkLog() {
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }
}
