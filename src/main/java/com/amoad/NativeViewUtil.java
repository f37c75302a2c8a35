/*
 * Static helpers that fill an inflated template with a native ad through an AMoAdNativeViewCoder,
 * and empty it again later. asyncLoadInfo asks AMoAdNativeManager for an ad. When the answer
 * comes, it hands the view to loadInfo, or to the failure listener if there is no ad. loadInfo
 * encodes the ad, wires the tap and sends the impression, always in that order. clearView undoes
 * what the default coder and loadInfo did, so the same view can take another ad.
 */
package com.amoad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Loads ads into template views.
 */
final class NativeViewUtil {
    private static final String TAG = NativeViewUtil.class.getSimpleName();

    private NativeViewUtil() {
    }

    static View inflate(Context context, int resourceId) {
        // With a null parent, the layout params of the resource's root are not applied to the
        // returned view.
        return LayoutInflater.from(context).inflate(resourceId, null);
    }

    /**
     * Puts the ad into the view through the coder, makes the view open the ad when tapped and
     * sends the impression.
     */
    static void loadInfo(Context context, View view, final AMoAdNativeInfo adInfo, String sid, String tag, AMoAdNativeViewCoder coder) {
        Logger.d(TAG, "loadInfo sid=" + sid + " tag=" + tag);
        coder.encode(view, adInfo);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adInfo.onClick();
            }
        });
        // This runs on every load, so each load of an ad into a view asks for an impression.
        adInfo.sendImpression();
    }

    /**
     * Requests an ad and loads it into the view, or tells the failure listener that none came.
     */
    static void asyncLoadInfo(final Context context, final String sid, final String tag, final WeakReference<View> viewRef,
            final AMoAdNativeFailureListener failureListener, final AMoAdNativeViewCoder coder) {
        // The view is held only weakly. A pending request therefore does not keep a discarded
        // template alive.
        AMoAdNativeManager.getInstance(context).requestAd(sid, new AMoAdNativeResponseListener() {
            @Override
            public void onAdResponse(AMoAdNativeInfo nativeInfo) {
                final View view = viewRef.get();
                // The view is already gone, so the ad is dropped and the failure listener is not
                // told either.
                if (view == null) {
                    return;
                }
                if (nativeInfo != null) {
                    loadInfo(context, view, nativeInfo, sid, tag, coder);
                } else if (failureListener != null) {
                    failureListener.onFailure(sid, tag, view);
                }
            }
        });
    }

    /**
     * Empties the views that the default coder fills; the view no longer opens an ad.
     */
    static void clearView(Context context, View view) {
        // These tags must match the ones AMoAdNativeViewCoder looks up, or the old ad's text and
        // images stay visible after a clear.
        for (String tag : new String[] {AMoAdNativeViewCoder.TAG_TITLE_SHORT, AMoAdNativeViewCoder.TAG_TITLE_LONG,
                AMoAdNativeViewCoder.TAG_SERVICE_NAME, AMoAdNativeViewCoder.TAG_ICON_IMAGE, AMoAdNativeViewCoder.TAG_MAIN_IMAGE}) {
            View child = view.findViewWithTag(tag);
            if (child instanceof TextView) {
                ((TextView) child).setText(null);
            } else if (child instanceof ImageView) {
                // A download still running for this view no longer matches its URL and is not set.
                child.setTag(Integer.MAX_VALUE, "");
                ((ImageView) child).setImageDrawable(null);
            }
        }
        // Both steps are needed: clearing the listener alone leaves the view clickable, so
        // performClick would still report a handled click.
        view.setOnClickListener(null);
        view.setClickable(false);
    }
}
