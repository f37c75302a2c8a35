/*
 * Robolectric tests of AMoAdNativeManager's view APIs against the local test server. They check
 * that a template is filled and made tappable, that the failure listener fires when there is no
 * ad, and that clearAd and updateAd reuse a rendered view. They also check where the list adapter
 * puts ad rows and that a newer adapter for the same sid and tag takes over from the older one.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amoad.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeViewTest extends TestSupport {
    private static AMoAdNativeManager manager() {
        return AMoAdNativeManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * String.valueOf turns the CharSequence into text; a cleared TextView reads as "".
     */
    private static String text(View template, String tag) {
        return String.valueOf(((TextView) template.findViewWithTag(tag)).getText());
    }

    @Test
    public void templateShowsTheAdOpensItsLinkAndSendsTheImpression() {
        manager().prepareAd("app12");
        // Text and images arrive asynchronously, so the checks below poll instead of asserting at
        // once.
        final View template = manager().createView("app12", "top", R.layout.ad_template, null, new AMoAdNativeViewCoder());
        waitFor(() -> text(template, AMoAdNativeViewCoder.TAG_TITLE_SHORT).equals("app12 ad 1-1"));
        assertEquals("The app12 ad 1-1", text(template, AMoAdNativeViewCoder.TAG_TITLE_LONG));
        assertEquals("Service app12", text(template, AMoAdNativeViewCoder.TAG_SERVICE_NAME));
        waitFor(() -> ((ImageView) template.findViewWithTag(AMoAdNativeViewCoder.TAG_ICON_IMAGE)).getDrawable() != null
                && ((ImageView) template.findViewWithTag(AMoAdNativeViewCoder.TAG_MAIN_IMAGE)).getDrawable() != null);
        // The main image is actually decoded from the server's file, not only set to some
        // placeholder drawable.
        assertEquals(64, ((ImageView) template.findViewWithTag(AMoAdNativeViewCoder.TAG_MAIN_IMAGE)).getDrawable().getIntrinsicWidth());

        // performClick returns true only because loadInfo set a click listener.
        assertTrue(template.performClick());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("http://localhost:18080/click/app12/1-1", shadowOf(app).getNextStartedActivity().getDataString());
        // Advances the main looper past the 500 ms delay so the impression can be sent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> requests("/imp/app12/1-1").size() == 1);
    }

    @Test
    public void noAdTellsTheFailureListener() {
        manager().prepareAd("empty");
        final List<Object> failures = new ArrayList<>();
        View template = manager().createView("empty", "top", R.layout.ad_template,
                (sid, tag, view) -> failures.add(sid + "/" + tag + "/" + view.getClass().getSimpleName()), new AMoAdNativeViewCoder());
        waitFor(() -> !failures.isEmpty());
        assertEquals("empty/top/LinearLayout", failures.get(0));
        assertEquals("", text(template, AMoAdNativeViewCoder.TAG_TITLE_SHORT));
    }

    @Test
    public void clearEmptiesTheTemplateAndUpdateLoadsTheNextAd() {
        manager().prepareAd("app10", true);
        // Wrapped in a FrameLayout so the tagged children are found as deeper descendants, not
        // only direct children.
        final View template = new FrameLayout(RuntimeEnvironment.getApplication());
        ((FrameLayout) template).addView(View.inflate(RuntimeEnvironment.getApplication(), R.layout.ad_template, null));
        manager().renderAd("app10", "top", template, null, new AMoAdNativeViewCoder());
        waitFor(() -> text(template, AMoAdNativeViewCoder.TAG_TITLE_SHORT).equals("app10 ad 1-1"));
        manager().clearAd("app10", "top");
        assertEquals("", text(template, AMoAdNativeViewCoder.TAG_TITLE_SHORT));
        assertNull(((ImageView) template.findViewWithTag(AMoAdNativeViewCoder.TAG_ICON_IMAGE)).getDrawable());
        // After clearAd the view neither has a listener nor is clickable, so performClick reports
        // false.
        assertFalse(template.performClick());
        // updateAd reuses the same template for the next ad of the slot, 1-2.
        manager().updateAd("app10", "top");
        waitFor(() -> text(template, AMoAdNativeViewCoder.TAG_TITLE_SHORT).equals("app10 ad 1-2"));
    }

    @Test
    public void adapterPutsAdRowsAtBeginIndexAndIntervalAndANewerOneStopsTheOlder() {
        Application app = RuntimeEnvironment.getApplication();
        // Begin 2, interval 4: ads at list positions 2, 6 and 10.
        manager().prepareAd("list12", 2, 4);
        ArrayAdapter<String> rows = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1);
        for (int i = 0; i < 10; i++) {
            rows.add("row" + i);
        }
        final List<AMoAdNativeInfo> coded = new ArrayList<>();
        // This coder only records what it was given. Its order shows which ad each getView
        // encoded.
        AMoAdNativeViewCoder coder = new AMoAdNativeViewCoder() {
            @Override
            public void encode(View templateView, AMoAdNativeInfo nativeInfo) {
                coded.add(nativeInfo);
            }
        };
        final BaseAdapter older = manager().createAdapter("list12", "feed", rows, R.layout.ad_template, coder);
        // A second adapter for the same sid and tag replaces the older one.
        final BaseAdapter adapter = manager().createAdapter("list12", "feed", rows, R.layout.ad_template, coder);
        // 10 user rows plus 3 ad rows.
        waitFor(() -> adapter.getCount() == 13);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            shown.add(item instanceof AMoAdNativeInfo ? "ad" : (String) item);
        }
        assertEquals("[row0, row1, ad, row2, row3, row4, ad, row5, row6, row7, ad, row8, row9]", shown.toString());
        // Only getView encodes, so the first recorded ad is the one at position 6.
        adapter.getView(6, null, null);
        assertSame(adapter.getItem(6), coded.get(0));
        // The older adapter shows just the user rows.
        assertEquals(10, older.getCount());

        rows.add("row10");
        rows.add("row11");
        rows.add("row12");
        rows.add("row13");
        // 14 user rows put ads at positions 2, 6, 10 and 14, giving 18 rows. The older adapter
        // still follows the data but shows only the 14 user rows.
        waitFor(() -> adapter.getCount() == 18);
        assertEquals(14, older.getCount());
        assertEquals("row13", adapter.getItem(17));
    }
}
