/*
 * Wraps one native ad from a response and hands its fields out through getters. sendImpression
 * requests the impression URL at most once per item, on a background thread. Every click variant
 * goes through performClick, which picks the landing URL, may report the click, and then either
 * passes the URL to the caller's listener or opens it as a view intent. Both network calls send
 * the user agent held by AMoAdGlobal.
 */
package com.amoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.amoad.api.ApiHelper;
import com.amoad.api.ClickRequest;
import com.amoad.api.ImpRequest;
import com.amoad.api.NativeAdResponse;

final class AdItemImpl implements AdItem {
    private final Context mContext;
    private final String mIconUrl;
    private final String mImageUrl;
    private final String mTitleShort;
    private final String mTitleLong;
    private final String mServiceName;
    private final String mLink;
    private final int mUnitNo;
    private final String mImpUrl;

    private final boolean mUseDirectStore;
    private final String mAppId;

    private boolean mDoneImpression;

    AdItemImpl(Context context, NativeAdResponse.Native nativeAd) {
        // The application context is kept; openUrl therefore adds FLAG_ACTIVITY_NEW_TASK, which
        // Android requires when starting an activity from a non-Activity context.
        mContext = context.getApplicationContext();
        mIconUrl = nativeAd.mIconUrl;
        mImageUrl = nativeAd.mImageUrl;
        mTitleShort = nativeAd.mTitleShort;
        mTitleLong = nativeAd.mTitleLong;
        mServiceName = nativeAd.mServiceName;
        mLink = nativeAd.mLink;
        mUnitNo = nativeAd.mUnitNum;
        mImpUrl = nativeAd.mImpUrl;

        mAppId = nativeAd.mAppId;
        mUseDirectStore = nativeAd.mUseDirectStore;
    }

    @Override
    public String getIconUrl() {
        return mIconUrl;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getTitleShort() {
        return mTitleShort;
    }

    @Override
    public String getTitleLong() {
        return mTitleLong;
    }

    @Override
    public String getServiceName() {
        return mServiceName;
    }

    @Override
    public String getLink() {
        return mLink;
    }

    @Override
    public int getUnitNo() {
        return mUnitNo;
    }

    /**
     * Both the flag and a non-empty app id are needed; with the flag set but no id, clicks fall
     * back to mLink.
     */
    private boolean useDirectStore() {
        return mUseDirectStore && !TextUtils.isEmpty(mAppId);
    }

    @Override
    public void sendImpression() {
        // The flag is set before the request is queued, so later calls on this item send nothing.
        if(!mDoneImpression) {
            mDoneImpression = true;

            impCall(mContext, mImpUrl);
        }
    }

    @Override
    public void onClick() {
        performClick(null, null);
    }

    @Override
    public void onClickWithCustomScheme(String scheme, AdClickListener adClickListener) {
        performClick(new String[]{ scheme }, adClickListener);
    }

    @Override
    public void onClickWithCustomSchemes(String[] schemes, AdClickListener adClickListener) {
        performClick(schemes, adClickListener);
    }

    @Override
    public void onClickWithHandler(AdClickListener adClickListener) {
        performClick(null, adClickListener);
    }

    private void performClick(String[] schemes, AdClickListener adClickListener) {
        String lpUrl;
        if(useDirectStore()) {
            clickCall(mContext, mLink);
            lpUrl = Uri.parse("market://details?id=" + mAppId).toString();
        }
        else {
            lpUrl = mLink;
        }

        // The listener gets the URL only when its scheme exactly equals one entry; with schemes
        // {"myapp"} and a market URL, "market" matches nothing and the URL is opened. A URL
        // without a scheme never matches.
        if(schemes != null && adClickListener != null) {
            String lpUrlScheme = Uri.parse(lpUrl).getScheme();
            for(String scheme : schemes) {
                if(lpUrlScheme != null && lpUrlScheme.equals(scheme)) {
                    adClickListener.onClick(lpUrl);
                    return;
                }
            }
        }
        else if(adClickListener != null) {
            adClickListener.onClick(lpUrl);
            return;
        }

        // Reached with no listener or no matching scheme; schemes given without a listener are
        // ignored.
        openUrl(lpUrl);
    }

    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        } catch( ActivityNotFoundException e ) {
            AMoAdLogger.getInstance().e(e);
            //ブラウザ起動に失敗しても何もしない
        }
    }

    private void impCall(final Context context, final String url) {
        // Runs off the calling thread because the first AMoAdGlobal.getInstance waits until the UI
        // thread has read the WebView user agent.
        AMoAdUtils.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                AMoAdLogger.getInstance().i(String.format("ImpCall[%s]", url));
                ApiHelper.sendRequest(new ImpRequest(url), AMoAdGlobal.getInstance(context).getUserAgent());
            }
        });
    }

    private void clickCall(final Context context, final String url) {
        // Same background path as impCall, used only in direct store mode.
        AMoAdUtils.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                AMoAdLogger.getInstance().i(String.format("ClickCall[%s]", url));
                ApiHelper.sendRequest(new ClickRequest(url), AMoAdGlobal.getInstance(context).getUserAgent());
            }
        });
    }
}
