/*
 * Single entry point to native ads, with one instance per process. It keeps one NativeSpot per
 * sid, which holds the slot's settings and ads, and one NativeViewSpot per sid and tag pair, which
 * drives one template view or one adapter. Each public method creates the spot it needs on first
 * use and delegates to it. prepareAd should come first for a sid, because NativeViewAdapter looks
 * the slot up through getNativeSpot, which never creates one. Both maps are only touched under the
 * instance lock.
 */
package com.amoad;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Native ads: prepares a slot (sid), requests its ads and shows them in the app's template views
 * or between the rows of the app's list.
 */
public final class AMoAdNativeManager {
    private static AMoAdNativeManager sInstance;

    /**
     * Only the first caller's context is used, and only to take its application context; contexts
     * passed on later calls are ignored.
     */
    public static synchronized AMoAdNativeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AMoAdNativeManager(context);
        }
        return sInstance;
    }

    private final Context mContext;
    /**
     * Keyed by sid.
     */
    private final Map<String, NativeSpot> mNativeSpots = new HashMap<String, NativeSpot>();
    /**
     * Keyed by sid and tag joined as built in getNativeViewSpot.
     */
    private final Map<String, NativeViewSpot> mNativeViewSpots = new HashMap<String, NativeViewSpot>();
    /**
     * Volatile so that a change made on one thread is seen by readers on other threads without a
     * lock.
     */
    private volatile boolean mLimitAdTrackingEnabled;

    private AMoAdNativeManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lookup and insert happen under one lock, so two callers asking for the same new sid share
     * one spot.
     */
    private synchronized NativeSpot getOrCreateNativeSpot(String sid) {
        NativeSpot nativeSpot = mNativeSpots.get(sid);
        if (nativeSpot == null) {
            nativeSpot = new NativeSpot(mContext, sid);
            mNativeSpots.put(sid, nativeSpot);
        }
        return nativeSpot;
    }

    /**
     * Never creates a spot; gives null until some method here has created the sid's spot.
     */
    synchronized NativeSpot getNativeSpot(String sid) {
        return mNativeSpots.get(sid);
    }

    private synchronized NativeViewSpot getNativeViewSpot(String sid, String tag) {
        // Example: sid "list12" with tag "articles" gives "list12\narticles"; the newline
        // separator keeps the pairs ("a", "bc") and ("ab", "c") apart.
        final String key = sid + "\n" + tag;
        NativeViewSpot nativeViewSpot = mNativeViewSpots.get(key);
        if (nativeViewSpot == null) {
            nativeViewSpot = new NativeViewSpot(mContext, sid, tag);
            mNativeViewSpots.put(key, nativeViewSpot);
        }
        return nativeViewSpot;
    }

    /**
     * Prepares the slot for a single ad and fetches its first ads.
     * @throws IllegalArgumentException when the sid was prepared in another form
     */
    public void prepareAd(String sid) {
        getOrCreateNativeSpot(sid).prepareAd();
    }

    public void prepareAd(String sid, boolean preloadIcon) {
        getOrCreateNativeSpot(sid).prepareAd(preloadIcon);
    }

    public void prepareAd(String sid, boolean preloadIcon, boolean preloadImage) {
        getOrCreateNativeSpot(sid).prepareAd(preloadIcon, preloadImage);
    }

    /**
     * Prepares the slot for ads in a list and fetches its first ads.
     * @param beginIndex the row of the first ad (0 to 1024)
     * @param interval the rows from one ad to the next (2 to 1024), or 0 for one ad only
     * @throws IllegalArgumentException when a value is out of range or the sid was prepared in
     * another form
     */
    public void prepareAd(String sid, int beginIndex, int interval) {
        getOrCreateNativeSpot(sid).prepareAd(beginIndex, interval);
    }

    public void prepareAd(String sid, int beginIndex, int interval, boolean preloadIcon) {
        getOrCreateNativeSpot(sid).prepareAd(beginIndex, interval, preloadIcon);
    }

    public void prepareAd(String sid, int beginIndex, int interval, boolean preloadIcon, boolean preloadImage) {
        getOrCreateNativeSpot(sid).prepareAd(beginIndex, interval, preloadIcon, preloadImage);
    }

    /**
     * Gives an ad of the slot: at once from the cache, else on the main thread after a fetch; null
     * before prepareAd or when there is none.
     */
    public void requestAd(String sid, AMoAdNativeResponseListener listener) {
        // Goes through getOrCreateNativeSpot, so requesting an ad for an unprepared sid creates an
        // empty spot for it.
        getOrCreateNativeSpot(sid).requestAd(listener);
    }

    /**
     * Inflates the template and loads an ad into it.
     */
    public View createView(String sid, String tag, int layoutId, AMoAdNativeFailureListener failureListener, AMoAdNativeViewCoder coder) {
        return getNativeViewSpot(sid, tag).createView(layoutId, failureListener, coder);
    }

    /**
     * Loads an ad into the app's template view.
     */
    public void renderAd(String sid, String tag, View view, AMoAdNativeFailureListener failureListener, AMoAdNativeViewCoder coder) {
        getNativeViewSpot(sid, tag).renderAd(view, failureListener, coder);
    }

    /**
     * Loads a new ad into the template, and drops the ads of the list adapter.
     */
    public void updateAd(String sid, String tag) {
        getNativeViewSpot(sid, tag).updateAd();
    }

    public void clearAd(String sid, String tag) {
        getNativeViewSpot(sid, tag).clearAd();
    }

    /**
     * Wraps the app's adapter: its rows with ad rows at the slot's begin index and interval. An
     * older adapter of the same sid and tag stops.
     */
    public BaseAdapter createAdapter(String sid, String tag, Adapter userAdapter, int layoutId, AMoAdNativeViewCoder coder) {
        // The same sid and tag map to one NativeViewSpot, so all adapters made for that pair share
        // it.
        return getNativeViewSpot(sid, tag).createAdapter(userAdapter, layoutId, coder);
    }

    public boolean isLimitAdTrackingEnabled() {
        return mLimitAdTrackingEnabled;
    }

    /**
     * @param enabled true to send ad requests as opted out of ad tracking
     */
    public void setLimitAdTrackingEnabled(boolean enabled) {
        mLimitAdTrackingEnabled = enabled;
    }
}
