/*
 * Stores per-sid slot settings and the install's UUID in one private SharedPreferences file. Each
 * per-sid key is a fixed prefix followed by the sid. Writes use apply, which updates the in-memory
 * values at once and writes the file in the background, so a read right after a set sees the new
 * value.
 */
package com.amoad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Values kept between runs: per sid the frequency, begin index and interval that the server sent.
 */
final class AMoAdPreference {
    private static final String NAME = "com.amoad.preference";
    private static final String KEY_FREQUENCY = "frequency_";
    private static final String KEY_BEGIN_INDEX = "begin_index_";
    private static final String KEY_INTERVAL = "interval_";
    private static final String KEY_UUID = "uuid";

    private AMoAdPreference() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static String getFrequency(Context context, String sid) {
        // Gives null when no frequency has been stored for the sid.
        return getPreferences(context).getString(KEY_FREQUENCY + sid, null);
    }

    static void setFrequency(Context context, String sid, String frequency) {
        getPreferences(context).edit().putString(KEY_FREQUENCY + sid, frequency).apply();
    }

    static int getBeginIndex(Context context, String sid, int defaultValue) {
        // Example: sid "list12" reads the key "begin_index_list12"; defaultValue is returned when
        // nothing is stored under it.
        return getPreferences(context).getInt(KEY_BEGIN_INDEX + sid, defaultValue);
    }

    static void setBeginIndex(Context context, String sid, int beginIndex) {
        getPreferences(context).edit().putInt(KEY_BEGIN_INDEX + sid, beginIndex).apply();
    }

    static int getInterval(Context context, String sid, int defaultValue) {
        return getPreferences(context).getInt(KEY_INTERVAL + sid, defaultValue);
    }

    static void setInterval(Context context, String sid, int interval) {
        getPreferences(context).edit().putInt(KEY_INTERVAL + sid, interval).apply();
    }

    /**
     * The id of this install: a UUID made on the first call and kept afterwards.
     */
    static synchronized String getUuid(Context context) {
        // Synchronized so that two first calls cannot each create and store a different UUID;
        // apply makes the stored UUID visible to the next read in this process.
        String uuid = getPreferences(context).getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPreferences(context).edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
