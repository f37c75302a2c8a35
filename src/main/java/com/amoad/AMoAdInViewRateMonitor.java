/*
 * Keeps at most one monitor per view. On the main thread, every MONITORING_INTERVAL ms, it
 * measures how much of the view's area is visible and hands that share to each listener. The loop
 * starts when the first listener is added and stops after the last one is removed. Monitors sit in
 * a weak-keyed map and hold their view only weakly, so neither keeps a detached view alive.
 */
package com.amoad;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures, while it has listeners, how much of one view is on screen.
 */
final class AMoAdInViewRateMonitor {
    /**
     * Milliseconds between two measurements.
     */
    static final int MONITORING_INTERVAL = 100;
    /**
     * Milliseconds that an ad must stay at least half in view.
     */
    static final int VIMP_TIME_REQUIREMENTS = 1000;

    interface Listener {
        /**
         * @param inViewRate the part of the view on screen, 0 to 1 (0 when it is not shown)
         */
        void didUpdateInViewRate(float inViewRate);
    }

    private static final Map<View, AMoAdInViewRateMonitor> sMonitors = new WeakHashMap<View, AMoAdInViewRateMonitor>();

    /**
     * Synchronized so that two threads asking for the same view get the same monitor.
     */
    static synchronized AMoAdInViewRateMonitor sharedInstanceForView(View view) {
        AMoAdInViewRateMonitor monitor = sMonitors.get(view);
        if (monitor == null) {
            monitor = new AMoAdInViewRateMonitor(view);
            sMonitors.put(view, monitor);
        }
        return monitor;
    }

    private final WeakReference<View> mViewRef;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private final Runnable mMeasure = new Runnable() {
        @Override
        public void run() {
            // A view that has been garbage collected measures as 0, just like a hidden one.
            final float inViewRate = calcInViewRate(mViewRef.get());
            for (Listener listener : mListeners) {
                listener.didUpdateInViewRate(inViewRate);
            }
            // The check runs after the callbacks, so a listener that removes itself during the
            // callback ends the loop.
            if (!mListeners.isEmpty()) {
                mHandler.postDelayed(this, MONITORING_INTERVAL);
            }
        }
    };

    private AMoAdInViewRateMonitor(View view) {
        mViewRef = new WeakReference<View>(view);
    }

    void addListener(Listener listener) {
        // A listener added twice is still told only once per measurement.
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        // Only the first listener starts the loop; removing any pending post first keeps a single
        // measurement chain instead of two running side by side.
        if (mListeners.size() == 1) {
            mHandler.removeCallbacks(mMeasure);
            mHandler.post(mMeasure);
        }
    }

    void removeListener(Listener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            mHandler.removeCallbacks(mMeasure);
        }
    }

    /**
     * Example: a 200x100 view whose visible rect is 200x50 gives 10000 / 20000 = 0.5. A view that
     * is hidden or has a zero size gives 0 without any division.
     */
    private static float calcInViewRate(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return 0;
        }
        final Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        return (float) (visible.width() * visible.height()) / (view.getWidth() * view.getHeight());
    }
}
