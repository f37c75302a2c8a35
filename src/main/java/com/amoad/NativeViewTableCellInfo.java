/*
 * Plain data holder for one row of a list that mixes ad rows with user rows.
 */
package com.amoad;

/**
 * One row of a list with ads.
 */
class NativeViewTableCellInfo {
    /**
     * The ad of an ad row; null while none has come.
     */
    AMoAdNativeInfo mAdInfo;
    /**
     * True for an ad row; it decides which count mPositionIndex follows.
     */
    boolean mExistAdRow;
    /**
     * The row's index among the ads, or among the user's rows.
     */
    int mPositionIndex;
}
