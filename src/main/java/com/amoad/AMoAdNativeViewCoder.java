/*
 * Puts a native ad into a template by finding views with fixed tags: three texts and two images.
 * Texts are set at once. Images are cleared and then downloaded through BitmapDownloadManager,
 * which sets each bitmap later on the main thread. A missing tag, or a tagged view of the wrong
 * type, is skipped, so a template may show any subset of the fields.
 */
package com.amoad;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Puts an ad's fields into a template's views, found by their android:tag. An app may extend it to
 * fill other views.
 */
public class AMoAdNativeViewCoder {
    public static final String TAG_ICON_IMAGE = "amoad_icon_image";
    public static final String TAG_MAIN_IMAGE = "amoad_main_image";
    public static final String TAG_TITLE_SHORT = "amoad_title_short";
    public static final String TAG_TITLE_LONG = "amoad_title_long";
    public static final String TAG_SERVICE_NAME = "amoad_service_name";

    /**
     * Sets the texts and starts the downloads of the icon and the image.
     */
    public void encode(View templateView, AMoAdNativeInfo nativeInfo) {
        setText(templateView, TAG_TITLE_SHORT, nativeInfo.getTitleShort());
        setText(templateView, TAG_TITLE_LONG, nativeInfo.getTitleLong());
        setText(templateView, TAG_SERVICE_NAME, nativeInfo.getServiceName());
        loadImage(templateView, TAG_ICON_IMAGE, nativeInfo.getIconUrl());
        loadImage(templateView, TAG_MAIN_IMAGE, nativeInfo.getImageUrl());
    }

    private void setText(View templateView, String tag, String text) {
        View view = templateView.findViewWithTag(tag);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    private void loadImage(View templateView, String tag, String url) {
        View view = templateView.findViewWithTag(tag);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
            // A null listener means no callback; the manager only sets the bitmap into the view.
            BitmapDownloadManager.getInstance(templateView.getContext()).download(new NativeViewInfo((ImageView) view, url, null));
        }
    }
}
