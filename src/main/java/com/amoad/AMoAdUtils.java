/*
 * Threading and decoding helpers shared across the SDK. Network work goes to one cached thread
 * pool, a task can be run on a handler's thread, and response values are URL-decoded without
 * failing.
 */
package com.amoad;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AMoAdUtils {
    private static final String TAG = AMoAdUtils.class.getSimpleName();
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent requests do not
     * queue behind one another.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool();

    private AMoAdUtils() {
    }

    /**
     * Runs the task at once when called on the handler's thread, else posts it there.
     */
    static void executeOnUiThread(Handler handler, Runnable task) {
        // On the handler's own looper the task runs before this method returns; from any other
        // thread it runs later.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    static void executeOnBackgroundThread(Runnable task) {
        sBackgroundExecutor.execute(task);
    }

    /**
     * URL-decodes a value of the response in the response's charset; null stays null.
     */
    public static String decode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            // Example in UTF-8: "a%20b+c" decodes to "a b c".
            return URLDecoder.decode(value, charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // An unknown charset or a bad escape such as a trailing "%" is logged, and the raw
            // value is returned so that one bad field does not lose the value.
            Logger.w(TAG, e);
            return value;
        }
    }
}
