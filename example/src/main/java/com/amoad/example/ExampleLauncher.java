/*
 * Runs the example app inside a JVM test, with AdServerStub answering the SDK's HTTP requests. It
 * waits until the template ad and the list adapter are filled, prints what each one shows, and
 * then checks that the impressions reached the server. Every step sits in one try block so that
 * the server is stopped even when a wait or a print fails.
 */
package com.amoad.example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amoad.AMoAdNativeViewCoder;
import com.amoad.TestSupport;
import com.amoad.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the example under Robolectric: starts the stand-in ad server and the
 * Activity, runs the main looper until the ads have come, and prints what the screen shows.
 * Run: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        final AdServerStub server = new AdServerStub();
        try {
            // setup() carries the activity through onCreate, so prepareAd, createView and
            // createAdapter have all run before any view is looked up; child 0 of ad_container is
            // taken as the template that onCreate added.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            final View ad = ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
            final ListView list = activity.findViewById(R.id.list);
            // Ready means both template images hold a drawable (image gives null until one is set)
            // and the list counts 13 rows: the 10 articles plus 3 ad rows, which appear only once
            // their ads have come.
            TestSupport.waitFor(() -> image(ad, AMoAdNativeViewCoder.TAG_MAIN_IMAGE) != null
                    && image(ad, AMoAdNativeViewCoder.TAG_ICON_IMAGE) != null && list.getAdapter().getCount() == 13);

            System.out.println("== Ad (createView) ==");
            System.out.println(text(ad, AMoAdNativeViewCoder.TAG_TITLE_SHORT) + " | " + text(ad, AMoAdNativeViewCoder.TAG_TITLE_LONG)
                    + " | " + text(ad, AMoAdNativeViewCoder.TAG_SERVICE_NAME));
            System.out.println("icon " + image(ad, AMoAdNativeViewCoder.TAG_ICON_IMAGE) + ", image "
                    + image(ad, AMoAdNativeViewCoder.TAG_MAIN_IMAGE));
            System.out.println("== List (createAdapter, begin index 2, interval 4) ==");
            Adapter adapter = list.getAdapter();
            // getView gets no convertView, so every ad row is inflated fresh; article rows come
            // from simple_list_item_1 and are TextViews, while ad rows are templates and print
            // their short title.
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println(i + ": " + (row instanceof TextView ? ((TextView) row).getText()
                        : "[ad] " + text(row, AMoAdNativeViewCoder.TAG_TITLE_SHORT)));
            }
            // The impressions of the shown ads go out after the delay that the response gave.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // Four requests whose path holds /imp/ must reach the server before the test may end.
            TestSupport.waitFor(() -> TestSupport.requests(server, "/imp/").size() == 4);
        } finally {
            server.stop();
        }
    }

    /**
     * String.valueOf prints a null text as "null" instead of failing.
     */
    private static String text(View template, String tag) {
        return String.valueOf(((TextView) template.findViewWithTag(tag)).getText());
    }

    /**
     * Gives the drawable's intrinsic size as "WxH", for example "320x180", or null while no bitmap
     * has been set; the wait in run relies on that null.
     */
    private static String image(View template, String tag) {
        ImageView view = template.findViewWithTag(tag);
        return view.getDrawable() == null ? null
                : view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight();
    }
}
