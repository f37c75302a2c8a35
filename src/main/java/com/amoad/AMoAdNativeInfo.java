/*
 * Holds one ad's texts, URLs and timing values, which code in the package fills in, and sends its
 * impression and its click. The impression waits mImpDelayMillis on the main thread and then goes
 * out on a background thread. A click opens the link, or with direct store reports the click and
 * opens the store page. Every request carries the user agent from AMoAdGlobal.
 */
package com.amoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.amoad.api.ApiHelper;
import com.amoad.api.ClickRequest;
import com.amoad.api.ImpRequest;

/**
 * One native ad: what an app shows, its impression and its click.
 */
public final class AMoAdNativeInfo {
    private static final String TAG = AMoAdNativeInfo.class.getSimpleName();

    /**
     * Hears when an image has been downloaded.
     */
    public interface ImageLoadListener {
        /**
         * @param url the image's URL
         * @param bitmap the image, or null when it could not be loaded
         */
        void onImageLoaded(String url, Bitmap bitmap);
    }

    private final Context mContext;
    private final Handler mHandler;

    /**
     * These fields are package-private so that code in the package can fill them in; only some of
     * them have public getters.
     */
    String mIconUrl;
    String mImageUrl;
    String mLink;
    String mServiceName;
    String mTitleShort;
    String mTitleLong;
    String mImpressionUrl;
    String mAppId;
    boolean mUseDirectStore;
    long mExpireTimeMillis;
    int mImpDelayMillis;
    int mUnitNo;
    String mAdvId;
    AMoAdIdfa mIdfa;

    private boolean mDoneImpression;

    /**
     * Keeps the application context so that an ad never holds an activity; the handler runs on the
     * main looper whichever thread builds the info.
     */
    AMoAdNativeInfo(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(context.getMainLooper());
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getTitleShort() {
        return mTitleShort;
    }

    public String getTitleLong() {
        return mTitleLong;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * Sends the impression once, after the delay that the response gave. Later calls do nothing.
     */
    public synchronized void sendImpression() {
        if (mDoneImpression) {
            return;
        }
        // The flag is set before posting, so a second call made while the first impression is
        // still waiting sends nothing.
        mDoneImpression = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(new ImpRequest(mImpressionUrl));
            }
        }, mImpDelayMillis);
    }

    /**
     * Opens the link; with direct store, sends the click to the link and opens the store page.
     */
    public void onClick() {
        String url;
        if (mUseDirectStore && !TextUtils.isEmpty(mAppId)) {
            send(new ClickRequest(mLink));
            url = "market://details?id=" + mAppId;
        } else {
            url = mLink;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The context is the application's, and starting an activity from outside an activity
            // needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, nothing opens and the error is logged; a click
            // report already sent stays sent.
            AMoAdLogger.getInstance().e(TAG, e.toString());
        }
    }

    /**
     * Runs the request on the shared background pool, so neither the delayed impression on the
     * main thread nor onClick waits on network I/O.
     */
    private void send(final ApiHelper.Request request) {
        AMoAdUtils.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                ApiHelper.sendRequest(request, AMoAdGlobal.getInstance(mContext).getUserAgent());
            }
        });
    }
}
