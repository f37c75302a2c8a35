/*
 * Immutable holder of an ad request id, built by AdvertisingIdInfoUtils; AppDeleteTargeting copies
 * its uid and type into request parameters.
 */
package com.amoad;

/**
 * The id that ad requests carry, its kind and whether its user opted out of ad tracking.
 */
class AMoAdIdfa {
    private final String mType;
    private final String mUid;
    private final boolean mOptout;

    AMoAdIdfa(String type, String uid, boolean optout) {
        mType = type;
        mUid = uid;
        mOptout = optout;
    }

    String getType() {
        return mType;
    }

    String getUid() {
        return mUid;
    }

    boolean isOptout() {
        return mOptout;
    }
}
