/*
 * Parses a native ad answer into public fields: the slot's display format, the unit and cache
 * counts, list placement, lifetime and impression delay, plus one Native per entry of "ads". Every
 * key is optional and falls back to a default, so only a body that is not a JSON object or an
 * "ads" entry that is not an object makes construction fail.
 */
package com.amoad.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ad response: the slot's settings and its ads.
 */
public final class NativeAdResponse extends ApiHelper.JSONResponse {

    /**
     * Marks a begin index or interval that the response lacks; NativeSpot reads it as invalid.
     */
    private static final int NONE = -1;

    public String mDisplayFormat;
    public int mCreativeTypeId;
    public int mNumOfUnit;
    public int mNumOfCache;
    public String mFq;
    public int mBeginIndex;
    public int mInterval;
    public long mExpireTimeSec;
    public int mImpDelayMillis;
    public String mAppDeleteTargetingUrl;
    public List<Native> mList = new ArrayList<Native>();

    protected NativeAdResponse(String jsonText, String responseCharset) throws JSONException {
        super(jsonText, responseCharset);
        final JSONObject data = mJson;
        mDisplayFormat = data.optString("displayFormat", null);
        mCreativeTypeId = data.optInt("creativeTypeId", 0);
        // A missing count means 1, not 0.
        mNumOfUnit = data.optInt("numOfUnit", 1);
        mNumOfCache = data.optInt("numOfCache", 1);
        mFq = data.optString("fq", null);
        mBeginIndex = data.optInt("beginIndex", NONE);
        mInterval = data.optInt("interval", NONE);
        // A missing expiry reads as 0 seconds.
        mExpireTimeSec = data.optLong("expireTimeSec", 0);
        mImpDelayMillis = data.optInt("impDelayMillis", 0);
        mAppDeleteTargetingUrl = data.optString("appDeleteTargetingUrl", null);
        // A missing or non-array "ads" leaves mList empty rather than null.
        final JSONArray ads = data.optJSONArray("ads");
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                // getJSONObject throws if an entry is not an object. The whole response then fails
                // and sendRequest returns null.
                mList.add(new Native(ads.getJSONObject(i)));
            }
        }
    }

    /**
     * One ad of the answer. String fields are null when their key is absent, except mAppId.
     */
    public static final class Native {
        public String mIconUrl;
        public String mImageUrl;
        public String mTitleShort;
        public String mTitleLong;
        public String mServiceName;
        public String mLink;
        public int mUnitNum;
        public String mImpUrl;
        public String mAppId;
        public boolean mUseDirectStore;
        public String mAdvId;

        Native(JSONObject ad) {
            mIconUrl = ad.optString("iconUrl", null);
            mImageUrl = ad.optString("imageUrl", null);
            mTitleShort = ad.optString("titleShort", null);
            mTitleLong = ad.optString("titleLong", null);
            mServiceName = ad.optString("serviceName", null);
            mLink = ad.optString("link", null);
            mUnitNum = ad.optInt("unitNum", 0);
            mImpUrl = ad.optString("impUrl", null);
            // Defaults to "" rather than null, so callers can use it without a null check.
            mAppId = ad.optString("appId", "");
            // Only the exact value 1 turns this on; 2 or true do not.
            mUseDirectStore = ad.optInt("useDirectStore", 0) == 1;
            mAdvId = ad.optString("advId", null);
        }
    }
}
