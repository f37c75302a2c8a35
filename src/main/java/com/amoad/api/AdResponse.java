/*
 * Turns the ad server's JSON reply into public fields plus one AdType object, chosen by the type
 * field: giftext, html or img. The inner type classes are non-static and write the outer mImp and
 * mInvalid, so those outer fields are complete only after the constructor returns. The giftext and
 * img types open their image URL and decode it inside their constructors, so building a response
 * reads from the network on the calling thread.
 */
package com.amoad.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.amoad.AMoAdUtils;
import com.amoad.Gif;
import com.amoad.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdResponse extends ApiHelper.JSONResponse {

    private static final String TAG = "AdResponse";

    private static final String TYPE_IMG = "img";
    private static final String TYPE_HTML = "html";
    private static final String TYPE_GIFTEXT = "giftext";

    private static final String JSON_FQ = "fq";
    private static final String JSON_AID = "aid";
    private static final String JSON_ROTATION = "rotation";
    private static final String JSON_TYPE = "type";
    private static final String JSON_ADS = "ads";
    private static final String JSON_IMP = "imp";
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";
    private static final String JSON_COLOR = "color";
    private static final String JSON_TITLE = "title";
    private static final String JSON_SRC = "src";
    private static final String JSON_HREF = "href";
    private static final String JSON_ANIMATED = "animated";
    private static final String JSON_SCALE = "scale";
    private static final String JSON_IFRAMELOCATION = "iframeLocation";
    private static final String JSON_HTML = "html";
    private static final String JSON_USE_DIRECT_STORE = "useDirectStore";
    private static final String JSON_APP_ID = "appId";

    public String mFq;
    public String mAid;
    public long mRotation;
    public String mType;
    public int mWidth;
    public int mHeight;
    public AdType mAdType;
    public String mImp;

    /**
     * Stays false unless an inner type constructor sets it because the ad content is empty,
     * unreachable or undecodable.
     */
    public boolean mInvalid;
    /**
     * Raw reply text, kept alongside the parsed fields.
     */
    public String mJsonText;

    public String mAppId;

    public boolean mUseDirectStore;

    /**
     * The text is parsed again here after the superclass; malformed JSON throws JSONException.
     * Missing keys fall back to defaults: null strings, zero width and height, and an empty appId.
     */
    protected AdResponse(String jsonText, String responseCharset) throws JSONException {
        super(jsonText, responseCharset);

        mJsonText = jsonText;

        final JSONObject data = new JSONObject(jsonText);
        mFq = data.optString(JSON_FQ, null);
        mAid = data.optString(JSON_AID, null);
        // -1 marks a missing rotation, because optLong returns that fallback.
        mRotation = data.optLong(JSON_ROTATION, -1);
        mType = data.optString(JSON_TYPE, null);

        mWidth = data.optInt(JSON_WIDTH, 0);
        mHeight = data.optInt(JSON_HEIGHT, 0);

        mAppId = data.optString(JSON_APP_ID, "");

        // Only the integer 1 enables direct store; 0, a missing key or any other number gives
        // false.
        mUseDirectStore = data.optInt(JSON_USE_DIRECT_STORE, 0) == 1 ? true : false;

        // The type match is case-sensitive. Any other type, including a missing one, leaves
        // mAdType null and mImp unset.
        if (TYPE_GIFTEXT.equals(mType)) {
            // GifTextType reads mImp from the first ads entry rather than from the top level, so
            // it is not read here.
            mAdType = new GifTextType(data, responseCharset);
        } else if (TYPE_HTML.equals(mType)) {
            mImp = data.optString(JSON_IMP, null);
            mAdType = new HtmlType(data, responseCharset);
        } else if (TYPE_IMG.equals(mType)) {
            mImp = data.optString(JSON_IMP, null);
            mAdType = new ImgType(data);
        }
    }

    /**
     * Marker with no members; the concrete class of mAdType carries the fields for that kind of
     * ad.
     */
    public interface AdType {
    }

    public final class HtmlType implements AdType {
        public String mIframeLocation;

        public String mHtml;

        HtmlType(JSONObject data, String responseCharset) throws JSONException {
            // With no fallback, optString yields an empty string for a missing iframeLocation,
            // whereas html falls back to null. Both values pass through AMoAdUtils.decode with the
            // response charset.
            mIframeLocation = AMoAdUtils.decode(data.optString(JSON_IFRAMELOCATION), responseCharset);

            mHtml = AMoAdUtils.decode(data.optString(JSON_HTML, null), responseCharset);

            // The ad is invalid only when both the iframe location and the HTML are empty; either
            // one alone is enough.
            if (TextUtils.isEmpty(mIframeLocation) && TextUtils.isEmpty(mHtml)) {
                mInvalid = true;
            }

        }

    }

    public final class GifTextType implements AdType {
        public String mColor;
        public String mTitle;
        public String mSrc;
        public String mHref;

        public Bitmap mSrcBitmap;

        GifTextType(JSONObject data, String responseCharset) throws JSONException {
            // Color becomes an empty string when absent.
            mColor = data.optString(JSON_COLOR);

            final JSONArray ads = data.optJSONArray(JSON_ADS);

            // Only the first entry of ads is used, and any further entries are ignored. An empty
            // or missing array leaves mImp, title, src, href and the bitmap unset.
            if ((ads != null) && (ads.length() > 0)) {
                final JSONObject first = ads.getJSONObject(0);

                if (first != null) {
                    mImp = first.optString(JSON_IMP, null);
                    mTitle = AMoAdUtils.decode(first.optString(JSON_TITLE, null), responseCharset);
                    mSrc = first.optString(JSON_SRC, null);
                    mHref = first.optString(JSON_HREF, null);

                    /*--------------------------------------------------------------*/
                    /* src_bitmap                                                   */
                    /*--------------------------------------------------------------*/
                    InputStream is = null;
                    try {
                        // Any failure, including a null or malformed src or an undecodable image,
                        // marks the response invalid instead of propagating.
                        URL url = new URL(mSrc);
                        is = url.openStream();
                        mSrcBitmap = BitmapFactory.decodeStream(is);
                        mInvalid = mSrcBitmap == null;
                    } catch (Exception e) {
                        mInvalid = true;
                        Logger.w(TAG, e);
                    } finally {
                        // A failure to close the stream is swallowed, so it never changes mInvalid
                        // or the decoded bitmap.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    public final class ImgType implements AdType {
        public String mSrc;
        public String mHref;
        public boolean mAnimated;
        public double mScale;

        public Bitmap mSrcBitmap;
        public Gif mGif;

        ImgType(JSONObject data) throws JSONException {
            mSrc = data.optString(JSON_SRC, null);
            mHref = data.optString(JSON_HREF, null);
            // Only the integer 1 selects GIF decoding; any other value, or a missing key, decodes
            // a still bitmap.
            mAnimated = data.optInt(JSON_ANIMATED, 0) == 1 ? true : false;
            // Scale falls back to 1 when the key is absent.
            mScale = data.optDouble(JSON_SCALE, 1);

            /*--------------------------------------------------------------*/
            /* src_bitmap, gif                                              */
            /*--------------------------------------------------------------*/
            InputStream is = null;
            try {
                // A null mSrc makes the URL constructor throw, which the catch below turns into an
                // invalid response.
                URL url = new URL(mSrc);
                is = url.openStream();
                // Animated images are decoded as a Gif, others as a single Bitmap. Only one of
                // mGif or mSrcBitmap is set, and an undecodable image marks the response invalid.
                if (mAnimated) {
                    mGif = new Gif(is);
                    // any status but STATUS_OK means the GIF could not be decoded
                    mInvalid = mGif.getStatus() != Gif.STATUS_OK;
                } else {
                    mSrcBitmap = BitmapFactory.decodeStream(is);
                    mInvalid = mSrcBitmap == null;
                }
            } catch (Exception e) {
                mInvalid = true;
                Logger.w(TAG, e);
            } finally {
                // A failure to close the stream is swallowed, leaving the decoded image and
                // mInvalid as they were.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
