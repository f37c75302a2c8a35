/*
 * Builds the id carried by ad requests: always of type "uuid", holding the install's UUID from
 * AMoAdPreference, and never marked as opted out.
 */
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

    /**
     * Adds nothing to AMoAdIdfa; it only gives the helper's result its own type.
     */
    static final class Data extends AMoAdIdfa {
        Data(String type, String uid, boolean optout) {
            super(type, uid, optout);
        }
    }

    static Data getAdvertisingIdInfoOrUuidInfo(Context context) {
        return new Data(TYPE_UUID, AMoAdPreference.getUuid(context), false);
    }
}
