/*
 * Writes SDK messages for the app developer under one log tag, prefixing each with the caller's
 * tag, as in "AMoAdNativeInfo: message"; there is one shared instance.
 */
package com.amoad;

import android.util.Log;

/**
 * Messages for the app developer.
 */
final class AMoAdLogger {
    private static final String TAG = "AMoAd";
    private static final AMoAdLogger sInstance = new AMoAdLogger();

    static AMoAdLogger getInstance() {
        return sInstance;
    }

    void w(String tag, String message) {
        Log.w(TAG, tag + ": " + message);
    }

    void e(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }
}
