/*
 * Tracks how long the parent view stays at least half in view, and signals the listener once that
 * time is reached. Attaching to a window registers with the parent's shared in-view rate monitor,
 * and detaching unregisters. Each monitor update either resets or advances a counter. On
 * completion the listener is notified through the view's message queue, and tracking stops.
 */
package com.amoad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view to track viewability.
 */
public class ViewabilityTrackingView extends View implements AMoAdInViewRateMonitor.Listener {
    public static final String TAG = ViewabilityTrackingView.class.getSimpleName();

    public interface Listener {
        void onCompleted();
    }

    private Listener mListener;
    private AMoAdInViewRateMonitor mInViewRateMonitor;
    private int mInViewCount;

    public ViewabilityTrackingView(Context context, Listener listener) {
        super(context);
        mListener = listener;
        setClickable(false);
        // The 1x1 layout size keeps this view tiny while it sits inside the tracked parent.
        setLayoutParams(new ViewGroup.LayoutParams(1, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTracking();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTracking();
    }

    private void startTracking() {
        // Without a View parent no monitor is obtained, so onCompleted never fires.
        if (getParent() instanceof View) {
            mInViewRateMonitor = AMoAdInViewRateMonitor.sharedInstanceForView((View) getParent());
            mInViewRateMonitor.addListener(this);
        }
    }

    private void stopTracking() {
        // Clearing the field before removing means a second call, such as detach after completion,
        // does nothing.
        AMoAdInViewRateMonitor monitor = mInViewRateMonitor;
        mInViewRateMonitor = null;
        if (monitor != null) {
            monitor.removeListener(this);
        }
    }

    @Override
    public void didUpdateInViewRate(float inViewRate) {
        // Any update below half in view resets the run, so only consecutive in-view updates count.
        // The check uses the count before the increment, so the first in-view update compares 0
        // against the requirement.
        if (inViewRate < 0.5) {
            mInViewCount = 0;
        } else if (mInViewCount++ * AMoAdInViewRateMonitor.MONITORING_INTERVAL >= AMoAdInViewRateMonitor.VIMP_TIME_REQUIREMENTS) {
            // Posted, so onCompleted runs only after stopTracking has removed this listener from
            // the monitor.
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCompleted();
                }
            });
            stopTracking();
        }
    }
}
