/*
 * Holds a list of ad items with a begin index and an interval for placing them; a negative value
 * for either is stored as zero, e.g. -3 becomes 0.
 */
package com.amoad;

import java.util.List;

final class AdListImpl implements AdList {
    private final List<AdItem> mAdItemList;
    private final int mBeginIndex;
    private final int mInterval;

    AdListImpl(List<AdItem> adItemList, int beginIndex, int interval) {
        mAdItemList = adItemList;
        mBeginIndex = beginIndex >= 0 ? beginIndex : 0;
        mInterval = interval >= 0 ? interval : 0;
    }

    @Override
    public List<AdItem> getAdItemList() {
        return mAdItemList;
    }

    @Override
    public int getBeginIndex() {
        return mBeginIndex;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }
}
