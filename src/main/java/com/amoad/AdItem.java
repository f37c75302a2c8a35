/*
 * Holds one native ad's display data, copied from a response entry, and carries out its tracking
 * and click handling. The impression and viewable-impression calls are each sent at most once per
 * instance. Their guard flags are written into the Parcel too, so a restored copy keeps them. A
 * click fires measurement or click calls, then either passes the destination URL to a listener or
 * opens it with an ACTION_VIEW intent. Viewability is measured by a tagged child view added to the
 * ad layout. On attach it watches its parent through the in-view-rate monitor and sends the
 * viewable impression once the parent has stayed at least half visible long enough.
 */
package com.amoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amoad.api.NativeAdResponse;

import java.util.List;

public final class AdItem implements Parcelable {

    private final String mIconUrl;
    private final String mImageUrl;
    private final String mTitleShort;
    private final String mTitleLong;
    private final String mServiceName;
    private final String mLink;
    private final List<String> mMeasurementLinks;
    private final int mUnitNo;
    private final String mImpUrl;
    private final String mVimpUrl;
    private final boolean mUseDirectStore;
    private final String mAppId;

    /**
     * Set before the tracking call is started, so a repeated or concurrent call returns without
     * sending again.
     */
    private boolean mDoneImpression;
    private boolean mDoneVimpression;

    AdItem(NativeAdResponse.Ad ad) {
        mIconUrl = ad.mIconUrl;
        mImageUrl = ad.mImageUrl;
        mTitleShort = ad.mTitleShort;
        mTitleLong = ad.mTitleLong;
        mServiceName = ad.mServiceName;
        mLink = ad.mLink;
        mMeasurementLinks = ad.mMeasurementLinks;
        mUnitNo = ad.mUnitNum;
        mImpUrl = ad.mImpUrl;
        mVimpUrl = ad.mVimpUrl;
        mAppId = ad.mAppId;
        mUseDirectStore = ad.mUseDirectStore;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    private AdItem(Parcel in) {
        mIconUrl = in.readString();
        mImageUrl = in.readString();
        mTitleShort = in.readString();
        mTitleLong = in.readString();
        mServiceName = in.readString();
        mLink = in.readString();
        // A null list written by writeStringList comes back as null here, which keeps performClick
        // on the same branch as the original object.
        mMeasurementLinks = in.createStringArrayList();
        mUnitNo = in.readInt();
        mImpUrl = in.readString();
        mVimpUrl = in.readString();
        mUseDirectStore = in.readByte() != 0;
        mAppId = in.readString();
        mDoneImpression = in.readByte() != 0;
        mDoneVimpression = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AdItem> CREATOR = new Parcelable.Creator<AdItem>() {
        public AdItem createFromParcel(Parcel in) {
            return new AdItem(in);
        }

        public AdItem[] newArray(int size) {
            return new AdItem[size];
        }
    };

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

    public int getUnitNo() {
        return mUnitNo;
    }
    /**
     * Direct store needs both the flag and a non-empty app id; a null or empty id falls back to
     * the plain link.
     */
    private boolean useDirectStore() {
        return mUseDirectStore && !TextUtils.isEmpty(mAppId);
    }

    /**
     * The flag is checked and set inside the lock, so only the first call on this instance sends
     * the impression.
     */
    @Deprecated
    public synchronized void sendImpression(Context context) {
        if (!mDoneImpression) {
            mDoneImpression = true;
            AMoAdUtils.startImpCall(context, mImpUrl);
        }
    }

    /**
     * Same once-only guard as sendImpression; called by the tracking view and read unsynchronized
     * by its listener to stop early.
     */
    synchronized void sendVImpression(Context context) {
        if (!mDoneVimpression) {
            mDoneVimpression = true;
            AMoAdUtils.startVimpCall(context, mVimpUrl);
        }
    }

    public void onClick(Context context) {
        performClick(context, null, null);
    }

    public void onClickWithCustomScheme(Context context, String customScheme,
                                        AdClickListener adClickListener) {
        performClick(context, new String[]{customScheme}, adClickListener);
    }

    public void onClickWithCustomSchemes(Context context, String[] customSchemes,
                                         AdClickListener adClickListener) {
        performClick(context, customSchemes, adClickListener);
    }

    public void onClickWithHandler(Context context, AdClickListener adClickListener) {
        performClick(context, null, adClickListener);
    }

    private void performClick(Context context, String[] schemes, AdClickListener adClickListener) {
        String url;
        if (mMeasurementLinks != null) {
            for (String link : mMeasurementLinks) {
                AMoAdUtils.startClickCall(context, link);
            }
            url = mLink;
        } else if (useDirectStore()) {
            AMoAdUtils.startClickCall(context, mLink);
            url = Uri.parse("market://details?id=" + mAppId).toString();
        } else {
            url = mLink;
        }

        // Schemes only filter when a listener is given: a match goes to the listener and a miss
        // falls through to openUrl. A listener with null schemes always receives the URL, and
        // without a listener the URL is always opened. For example, a market URL with schemes
        // {"market"} reaches the listener, but with {"https"} it is opened.
        if (schemes != null && adClickListener != null) {
            final String scheme = Uri.parse(url).getScheme();
            boolean matchScheme = false;
            for (String s : schemes) {
                // A URL without a scheme yields null and never matches, even if the array holds
                // null.
                if (scheme != null && scheme.equals(s)) {
                    matchScheme = true;
                    break;
                }
            }
            if (matchScheme) {
                adClickListener.onClick(url);
                return;
            }
        } else if (adClickListener != null) {
            adClickListener.onClick(url);
            return;
        }

        openUrl(context, url);
    }

    /**
     * NEW_TASK is needed so the intent can be started from a non-Activity context. A missing
     * handler is only logged, and the click is otherwise lost.
     */
    private void openUrl(Context context, String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AMoAdLogger.getInstance().e(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIconUrl);
        dest.writeString(mImageUrl);
        dest.writeString(mTitleShort);
        dest.writeString(mTitleLong);
        dest.writeString(mServiceName);
        dest.writeString(mLink);
        dest.writeStringList(mMeasurementLinks);
        dest.writeInt(mUnitNo);
        dest.writeString(mImpUrl);
        dest.writeString(mVimpUrl);
        dest.writeByte((byte) (mUseDirectStore ? 1 : 0));
        dest.writeString(mAppId);
        dest.writeByte((byte) (mDoneImpression ? 1 : 0));
        dest.writeByte((byte) (mDoneVimpression ? 1 : 0));
    }

    /**
     * Tracking does not start here but when the added view is attached to a window.
     */
    static void startViewabilityTracking(Context context, ViewGroup adLayout, AdItem adItem) {
        adLayout.addView(new ViewabilityTrackView(context, adItem));
    }

    /**
     * Finds the tracking view by its class-name tag; detaching it unregisters its monitor
     * listener.
     */
    static void stopViewabilityTracking(ViewGroup adLayout) {
        adLayout.removeView(
                adLayout.findViewWithTag(ViewabilityTrackView.class.getName()));
    }

    private static class ViewabilityTrackView extends View {

        private final AdItem mAdItem;
        private AMoAdInViewRateMonitor.Listener mInViewRateMonitoringListener;

        public ViewabilityTrackView(Context context, AdItem adItem) {
            super(context);
            mAdItem = adItem;
            // This tag is what stopViewabilityTracking searches for.
            setTag(ViewabilityTrackView.class.getName());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Visibility is measured on the parent ad layout, not on this helper view.
            if (getParent() instanceof View) {
                startTracking((View) getParent());
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (getParent() instanceof View) {
                stopTracking((View) getParent());
            }
        }

        public void startTracking(View view) {
            // Each start builds a fresh listener, so the consecutive count restarts at zero.
            mInViewRateMonitoringListener = new AMoAdInViewRateMonitor.Listener() {
                private int mInViewCount = 0;

                @Override
                public void didUpdateVisibility(View view, Rect visibleRect,
                                                float visibleRate) {
                    // Another path already sent the viewable impression, so monitoring ends.
                    if (mAdItem.mDoneVimpression) {
                        stopTracking(view);
                        return;
                    }
                    // Counts consecutive checks with at least half of the view visible
                    if (view.isShown() && !(visibleRate < 0.5)) {
                        // Post-increment means the count before this update is used. With an
                        // interval of 1 and a requirement of 3, the fourth consecutive qualifying
                        // update sends.
                        if (mInViewCount++ * AMoAdInViewRateMonitor.MONITORING_INTERVAL >=
                                AMoAdInViewRateMonitor.VIMP_TIME_REQUIREMENTS) {
                            mAdItem.sendVImpression(getContext());
                            stopTracking(view);
                        }
                    } else {
                        // Any hidden or under-half update breaks the run, and the count starts
                        // over.
                        mInViewCount = 0;
                    }
                }
            };
            // Registered with the monitor for this view; stopTracking must pass the same view to
            // remove it.
            AMoAdInViewRateMonitor.sharedInstanceForView(view)
                    .addListener(mInViewRateMonitoringListener);
        }

        /**
         * Clearing the field makes repeat calls do nothing, such as after the send and again on
         * detach.
         */
        public void stopTracking(View view) {
            if (mInViewRateMonitoringListener != null) {
                AMoAdInViewRateMonitor.sharedInstanceForView(view)
                        .removeListener(mInViewRateMonitoringListener);
                mInViewRateMonitoringListener = null;
            }
        }
    }
}
