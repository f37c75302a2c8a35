/*
 * Links one sid and tag to native ad views, either a list adapter that wraps another adapter or a
 * single template view. Both are held through weak references. updateAd clears the adapter's items
 * and reloads the template view. clearAd empties the template view, and both act only on objects
 * that renderAd or createAdapter set up and that are still reachable.
 */
package com.amoad;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

/**
 * NativeViewAdapter を制御するためのクラス
 */
class NativeViewSpot {
    
    private static final String TAG = NativeViewSpot.class.getSimpleName();
    
    private final Context mContext;
    private final String mSid;
    private final String mTag;
    private WeakReference<NativeViewAdapter> mNativeViewAdapterRef;
    private WeakReference<View> mTemplateViewRef;
    private AMoAdNativeViewCoder mCoder;
    private AMoAdNativeFailureListener mFailureListener;
    
    NativeViewSpot(Context context, String sid, String tag) {
        mContext = context;
        mSid = sid;
        mTag = tag;
        Logger.d(TAG, "NativeViewAdapter was created successfully sid=" + mSid + " tag=" + mTag);
    }
    
    BaseAdapter createAdapter(Adapter originalAdapter, int resourceId, AMoAdNativeViewCoder coder) {
        // Any earlier adapter still alive is disabled before the new one replaces it.
        if (mNativeViewAdapterRef != null) {
            NativeViewAdapter nativeViewAdapter = mNativeViewAdapterRef.get();
            if (nativeViewAdapter != null) {
                nativeViewAdapter.setEnable(false);
            }
        }
        setViewCoder(coder);
        NativeViewAdapter adapter = new NativeViewAdapter(mContext, mSid, mTag, originalAdapter, resourceId, mCoder);
        mNativeViewAdapterRef = new WeakReference<NativeViewAdapter>(adapter);
        return adapter;
    }
    
    /**
     * A null coder falls back to a default AMoAdNativeViewCoder, so mCoder is non-null after this
     * runs.
     */
    void setViewCoder(AMoAdNativeViewCoder coder) {
        if (coder != null) {
            mCoder = coder;
        } else {
            mCoder = new AMoAdNativeViewCoder();
        }
    }
    
    View createView(int resourceId, AMoAdNativeFailureListener failureListener, AMoAdNativeViewCoder coder) {
        View ad = NativeViewUtil.inflate(mContext, resourceId);
        renderAd(ad, failureListener, coder);
        return ad;
    }
    
    /**
     * The listener and coder are kept so that updateAd can reload the same view with them.
     */
    void renderAd(View ad, AMoAdNativeFailureListener failureListener, AMoAdNativeViewCoder coder) {
        mFailureListener = failureListener;
        mTemplateViewRef = new WeakReference<View>(ad);
        setViewCoder(coder);
        NativeViewUtil.asyncLoadInfo(mContext, mSid, mTag, mTemplateViewRef, failureListener, mCoder);
    }
    
    // ネットワークから広告を取得しViewの表示を更新します。
    void updateAd() {
        // Each step is skipped when its adapter or view was never created.
        if (mNativeViewAdapterRef != null) {
            NativeViewAdapter nativeViewAdapter = mNativeViewAdapterRef.get();
            if (nativeViewAdapter != null) {
                nativeViewAdapter.removeItems();
            }
        }
        if (mTemplateViewRef != null) {
            NativeViewUtil.asyncLoadInfo(mContext, mSid, mTag, mTemplateViewRef, mFailureListener, mCoder);
        }
    }
    
    void clearAd() {
        if (mTemplateViewRef != null) {
            View ad = mTemplateViewRef.get();
            if (ad != null) {
                NativeViewUtil.clearView(mContext, ad);
            }
        }
    }
    
}
