/*
 * Thin static wrappers over android.util.Log for debug messages and warnings with a throwable,
 * using the caller's tag.
 */
package com.amoad;

import android.util.Log;

/**
 * Internal debug log.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, Throwable e) {
        Log.w(tag, e);
    }
}
