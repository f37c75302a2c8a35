/*
 * Callback for a sid and tag whose template view got no ad.
 */
package com.amoad;

import android.view.View;

/**
 * Hears when no ad came for a template view.
 */
public interface AMoAdNativeFailureListener {
    void onFailure(String sid, String tag, View templateView);
}
