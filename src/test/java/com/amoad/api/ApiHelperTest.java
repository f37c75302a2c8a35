/*
 * Sends real HTTP requests through ApiHelper.sendRequest to the server that TestSupport starts. It
 * checks the parsed NativeAdResponse and AdResponse fields, the query and User-Agent the server
 * received, and the null result of failed calls. It also checks the opt-out query and how the
 * response constructors handle partial JSON.
 */
package com.amoad.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amoad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics decodes the downloaded creatives for real, which the width and GIF checks rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiHelperTest extends TestSupport {
    /**
     * The sid selects the server's "banner.<sid>" entry, and opt-out is false. A null result
     * passes through the cast.
     */
    private static AdResponse banner(String sid) {
        Context context = RuntimeEnvironment.getApplication();
        return (AdResponse) ApiHelper.sendRequest(new AdRequest(context, sid, "uid1", "uuid", false, "seg", null, null), "TestAgent");
    }

    @Test
    public void nativeRequestGivesTheServersAds() {
        Context context = RuntimeEnvironment.getApplication();
        // The title "list10 ad 1-1" comes from the server's "<sid> ad <fetch>-<index>", so this
        // must be the first list10 fetch since this class's server started. The app id ends in
        // index 1, and impDelayMillis is the server's fixed 500.
        NativeAdResponse res = (NativeAdResponse) ApiHelper.sendRequest(
                new NativeAdRequest(context, "list10", "uid1", "uuid", false, "f1"), "TestAgent");
        assertEquals("listView", res.mDisplayFormat);
        assertEquals(10, res.mCreativeTypeId);
        assertEquals(3, res.mBeginIndex);
        assertEquals(5, res.mInterval);
        assertEquals(500, res.mImpDelayMillis);
        assertEquals(3, res.mList.size());
        assertEquals("list10 ad 1-1", res.mList.get(0).mTitleShort);
        assertEquals("com.example.app1", res.mList.get(0).mAppId);
        // The last recorded line is the request just sent, because the tests run one at a time.
        String line = sServer.requests().get(sServer.requests().size() - 1);
        assertTrue(line, line.startsWith("/native?sid=list10&uid=uid1&id_type=uuid&app=1"));
        assertTrue(line, line.contains("&fq=f1") && line.endsWith("UA=TestAgent"));
    }

    @Test
    public void bannerOfEachType() {
        AdResponse img = banner("img");
        assertFalse(img.mInvalid);
        assertEquals(64, ((AdResponse.ImgType) img.mAdType).mSrcBitmap.getWidth());

        AdResponse gif = banner("gif");
        assertFalse(gif.mInvalid);
        // A GIF creative is held in mGif rather than as a bitmap.
        assertEquals(0, ((AdResponse.ImgType) gif.mAdType).mGif.getStatus());

        AdResponse html = banner("html");
        assertFalse(html.mInvalid);
        // The server sends this HTML percent-encoded, so the response holds it decoded; the same
        // is true of "Text%20ad" below.
        assertEquals("<p>Banner ad</p>", ((AdResponse.HtmlType) html.mAdType).mHtml);

        AdResponse giftext = banner("giftext");
        assertFalse(giftext.mInvalid);
        assertEquals("Text ad", ((AdResponse.GifTextType) giftext.mAdType).mTitle);
        assertNotNull(((AdResponse.GifTextType) giftext.mAdType).mSrcBitmap);
        // A giftext response takes mImp from its first entry in "ads".
        assertEquals("http://localhost:18080/imp/banner", giftext.mImp);
    }

    @Test
    public void bannerWithDeadImageIsInvalid() {
        // The result is still an object, flagged with mInvalid rather than null.
        assertTrue(banner("dead").mInvalid);
    }

    @Test
    public void failedCallGivesNoResponse() {
        // There is no banner.unknown entry, so the server answers 404.
        assertNull(banner("unknown"));
        // The server answers this URL with 200 and PNG bytes, so a body that is not JSON also
        // gives null.
        assertNull(ApiHelper.sendRequest(new ClickRequest("http://localhost:18080/creatives/icon.png"), "TestAgent"));
    }

    @Test
    public void optoutLeavesSegmentsOut() {
        // Opt-out is true here. getHttpRequest only builds the request and does not send it.
        ApiHelper.Request request = new AdRequest(RuntimeEnvironment.getApplication(), "img", "u", "uuid", true, "seg", "", "");
        String query = request.getHttpRequest().getURI().getQuery();
        assertTrue(query, query.endsWith("&optout=1"));
        assertFalse(query, query.contains("ac_segs") || query.contains("aid=") || query.contains("fq="));
    }

    @Test
    public void parsingRules() throws Exception {
        // Missing fields fall back: beginIndex and interval to -1, numOfUnit to 1, and the ad list
        // to empty.
        NativeAdResponse partial = new NativeAdResponse("{\"displayFormat\":\"nativeApp\"}", "UTF-8");
        assertEquals(-1, partial.mBeginIndex);
        assertEquals(-1, partial.mInterval);
        assertEquals(1, partial.mNumOfUnit);
        assertTrue(partial.mList.isEmpty());

        // html without an "html" field and img without a "src" are invalid, while an unknown type
        // such as video leaves mAdType null.
        assertTrue(new AdResponse("{\"type\":\"html\"}", "UTF-8").mInvalid);
        assertNull(new AdResponse("{\"type\":\"video\"}", "UTF-8").mAdType);
        assertTrue(new AdResponse("{\"type\":\"img\"}", "UTF-8").mInvalid);
    }
}
