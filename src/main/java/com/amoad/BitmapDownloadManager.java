/*
 * Downloads image bitmaps and keeps them cached by URL. A request with an empty URL is dropped,
 * and a cached URL is delivered at once. Every other request joins a waiting list and queues one
 * task on a single worker thread; each task serves whichever waiting request has the highest view
 * priority when it runs, so a later request can be served first. Results always reach views and
 * listeners on the main thread.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images one at a time, the request with the highest view priority first, and keeps
 * them by URL.
 */
final class BitmapDownloadManager {
    private static final String TAG = BitmapDownloadManager.class.getSimpleName();
    private static BitmapDownloadManager sInstance;

    static synchronized BitmapDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapDownloadManager(context);
        }
        return sInstance;
    }

    private final Handler mHandler;
    /**
     * A concurrent map, because caller threads read it while the worker thread writes it.
     */
    private final Map<String, Bitmap> mBitmaps = new ConcurrentHashMap<String, Bitmap>();
    /**
     * Guarded by its own lock. Each entry matches one queued task, so a running task always finds
     * at least one entry.
     */
    private final List<NativeViewInfo> mWaiting = new ArrayList<NativeViewInfo>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private BitmapDownloadManager(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    void download(NativeViewInfo info) {
        if (TextUtils.isEmpty(info.mUrl)) {
            return;
        }
        final Bitmap bitmap = mBitmaps.get(info.mUrl);
        if (bitmap != null) {
            deliver(info, bitmap);
            return;
        }
        synchronized (mWaiting) {
            mWaiting.add(info);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Example: A (priority 1) is waiting and B (priority 5) is added before the worker
                // starts; the first task loads B and the second loads A.
                NativeViewInfo next = takeHighestPriority();
                deliver(next, load(next.mUrl));
            }
        });
    }

    private NativeViewInfo takeHighestPriority() {
        synchronized (mWaiting) {
            NativeViewInfo highest = null;
            int highestPriority = -1;
            for (NativeViewInfo info : mWaiting) {
                final int priority = info.getViewPriority();
                // Strict ">" keeps the earliest added request among equal priorities.
                if (priority > highestPriority) {
                    highest = info;
                    highestPriority = priority;
                }
            }
            mWaiting.remove(highest);
            return highest;
        }
    }

    private Bitmap load(String url) {
        // A second request for the same URL, queued before the first download finished, takes the
        // cached bitmap without downloading again.
        Bitmap bitmap = mBitmaps.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try (InputStream is = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            // A failure leaves the bitmap null; null is not cached, so a later request for the URL
            // tries again, and null is still delivered.
            Logger.w(TAG, e);
        }
        if (bitmap != null) {
            mBitmaps.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Sets the bitmap into the request's view while the view still shows its URL, then tells the
     * listener; both on the main thread.
     */
    private void deliver(final NativeViewInfo info, final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ImageView iv = info.mRef.get();
                if (iv != null && bitmap != null && info.hitUrl()) {
                    iv.setImageBitmap(bitmap);
                }
                // The listener is told even when the view is gone or loading failed, in which case
                // the bitmap is null.
                if (info.mListener != null) {
                    info.mListener.onImageLoaded(info.mUrl, bitmap);
                }
            }
        });
    }
}
