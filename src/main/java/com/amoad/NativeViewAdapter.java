/*
 * Wraps a user adapter. On construction and on each change of the user data, it lays out rows with
 * ad slots from the slot's latest begin index and interval, keeps the ads already shown, and
 * requests ads for empty slots. Each ad that arrives later is added to mLatestAds, and the shown
 * rows are rebuilt. NativeViewAdapterHelper maps each shown position either to an ad or to a user
 * index, and ad rows use one extra view type.
 */
package com.amoad;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's adapter with ad rows at the slot's begin index and interval. An ad row is shown once
 * its ad has come.
 */
class NativeViewAdapter extends BaseAdapter {

    /**
     * An ad shown in a row.
     */
    static class NativeViewItem {
        final AMoAdNativeInfo mInfo;

        NativeViewItem(AMoAdNativeInfo info) {
            mInfo = info;
        }
    }

    private final Context mContext;
    private final String mSid;
    private final String mTag;
    private final Adapter mOriginalAdapter;
    private final int mResourceId;
    private final AMoAdNativeViewCoder mCoder;
    private final LayoutInflater mInflater;
    /**
     * When false, no new ads are requested and ads that still arrive are dropped.
     */
    private boolean mEnable = true;
    /**
     * Every row that can be shown, ad rows without an ad included.
     */
    private List<NativeViewTableCellInfo> mProspecteds;
    /**
     * The rows shown.
     */
    private List<NativeViewTableCellInfo> mActuales = new ArrayList<NativeViewTableCellInfo>();
    /**
     * Ads that came after the rows were laid out.
     */
    private final List<AMoAdNativeInfo> mLatestAds = new ArrayList<AMoAdNativeInfo>();
    /**
     * Counts requests not yet answered; layout subtracts it so that a relayout does not ask twice
     * for the same empty slots.
     */
    private int mRequesting;

    NativeViewAdapter(Context context, String sid, String tag, Adapter originalAdapter, int resourceId, AMoAdNativeViewCoder coder) {
        mContext = context;
        mSid = sid;
        mTag = tag;
        mOriginalAdapter = originalAdapter;
        mResourceId = resourceId;
        mCoder = coder;
        mInflater = LayoutInflater.from(context);
        // onChanged lays the rows out again so that ad slots follow the user data; onInvalidated
        // is only passed on.
        mOriginalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                layout();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        // Laid out once here so that getCount is correct before the list first asks.
        layout();
    }

    void setEnable(boolean enable) {
        mEnable = enable;
    }

    /**
     * Drops the ads and requests new ones.
     */
    void removeItems() {
        // With mActuales empty, extractAds finds no ads to keep, so every ad slot starts empty and
        // gets a new request.
        mActuales = new ArrayList<NativeViewTableCellInfo>();
        layout();
    }

    /**
     * Lays the rows out again, keeping the ads shown in their order, and requests an ad for each
     * ad row that has none.
     */
    private void layout() {
        final int count = mOriginalAdapter.getCount();
        final NativeSpot nativeSpot = AMoAdNativeManager.getInstance(mContext).getNativeSpot(mSid);
        mProspecteds = null;
        // For a sid that was never prepared, nativeSpot is null and the layout is built from the
        // row count alone.
        if (nativeSpot != null) {
            mProspecteds = NativeViewAdapterHelper.createDataSource(mContext, count,
                    nativeSpot.getLatestBeginIndex(), nativeSpot.getLatestInterval(), NativeViewAdapterHelper.extractAds(mActuales));
        }
        if (mProspecteds == null) {
            mProspecteds = NativeViewAdapterHelper.createDataSource(mContext, count);
        }
        // Either helper may give null; an empty list then makes getCount 0.
        if (mProspecteds == null) {
            mProspecteds = new ArrayList<NativeViewTableCellInfo>();
        }
        // The ads shown now stand in the new layout.
        mLatestAds.clear();
        update();
        // Example: three ad slots without ads and one request still pending give 3 - 1 = 2 new
        // requests.
        int missing = -mRequesting;
        for (NativeViewTableCellInfo cellInfo : mProspecteds) {
            if (cellInfo.mExistAdRow && cellInfo.mAdInfo == null) {
                missing++;
            }
        }
        for (; missing > 0 && mEnable; missing--) {
            requestAd();
        }
    }

    private void update() {
        final List<NativeViewTableCellInfo> actuales = NativeViewAdapterHelper.createDataSource(
                mProspecteds, mOriginalAdapter.getCount(), mLatestAds);
        // A null result from the helper becomes an empty list, so getCount is never called on
        // null.
        mActuales = actuales != null ? actuales : new ArrayList<NativeViewTableCellInfo>();
        notifyDataSetChanged();
    }

    private void requestAd() {
        mRequesting++;
        AMoAdNativeManager.getInstance(mContext).requestAd(mSid, new AMoAdNativeResponseListener() {
            @Override
            public void onAdResponse(AMoAdNativeInfo nativeInfo) {
                // Decremented on every answer, even a null one or one arriving while disabled, so
                // the count holds only outstanding requests.
                mRequesting--;
                if (nativeInfo != null && mEnable) {
                    mLatestAds.add(nativeInfo);
                    update();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return mActuales.size();
    }

    @Override
    public Object getItem(int position) {
        if (NativeViewAdapterHelper.displayForAdAtPosition(position, mActuales)) {
            return mActuales.get(position).mAdInfo;
        }
        return mOriginalAdapter.getItem(NativeViewAdapterHelper.userIndexAtPosition(position, mActuales));
    }

    @Override
    public long getItemId(int position) {
        if (NativeViewAdapterHelper.displayForAdAtPosition(position, mActuales)) {
            // Ad rows get negative ids: ad index 0 gives -1 and ad index 2 gives -3, keeping them
            // apart from non-negative user ids.
            return -1 - NativeViewAdapterHelper.adIndexAtPosition(position, mActuales);
        }
        return mOriginalAdapter.getItemId(NativeViewAdapterHelper.userIndexAtPosition(position, mActuales));
    }

    @Override
    public int getViewTypeCount() {
        return mOriginalAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (NativeViewAdapterHelper.displayForAdAtPosition(position, mActuales)) {
            // The ad view type is one past the user's last type; for example, a user adapter with
            // 1 type keeps type 0 and ads use type 1.
            return mOriginalAdapter.getViewTypeCount();
        }
        return mOriginalAdapter.getItemViewType(NativeViewAdapterHelper.userIndexAtPosition(position, mActuales));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (NativeViewAdapterHelper.displayForAdAtPosition(position, mActuales)) {
            final AMoAdNativeInfo adInfo = mActuales.get(position).mAdInfo;
            if (convertView != null) {
                // Because ad rows have their own view type, a recycled convertView here is always
                // an ad template, so it is refilled with the new ad instead of inflated again.
                NativeViewCell.reCreateView(mContext, convertView, adInfo, mSid, mTag, mCoder);
                return convertView;
            }
            return NativeViewCell.createView(mContext, convertView, mInflater, mResourceId, adInfo, mSid, mTag, mCoder);
        }
        return mOriginalAdapter.getView(NativeViewAdapterHelper.userIndexAtPosition(position, mActuales), convertView, parent);
    }
}
