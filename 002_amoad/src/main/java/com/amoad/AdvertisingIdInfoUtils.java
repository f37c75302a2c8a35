package com.amoad;

import android.content.Context;

/**
 * Gives the id for ad requests. The advertising id of Google Play services can't be read here, so
 * the UUID of this install stands in for it.
 */
final class AdvertisingIdInfoUtils {
    static final String TYPE_UUID = "uuid";

    private AdvertisingIdInfoUtils() {
    }

    static final class Data {
        private final String mType;
        private final String mUid;
        private final boolean mOptout;

        Data(String type, String uid, boolean optout) {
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

    static Data getAdvertisingIdInfoOrUuidInfo(Context context) {
        return new Data(TYPE_UUID, AMoAdPreference.getUuid(context), false);
    }
}
