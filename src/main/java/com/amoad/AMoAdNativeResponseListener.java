package com.amoad;

/**
 * Hears the answer to AMoAdNativeManager#requestAd.
 */
public interface AMoAdNativeResponseListener {
    /**
     * @param nativeInfo the ad, or null when none came
     */
    void onAdResponse(AMoAdNativeInfo nativeInfo);
}
