/*
 * Robolectric tests of AMoAdNativeManager against a local test server. The expected titles, URLs
 * and recorded requests come from the server's per-sid answers. Each test prepares a slot id,
 * requests ads through the shared singleton manager, and checks the returned ads or the request
 * lines the server logged, read through the inherited requests() helper. Tests that change
 * manager-wide state restore it in finally.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AMoAdNativeManagerTest extends TestSupport {
    private static AMoAdNativeManager manager() {
        return AMoAdNativeManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Blocks until the listener has run, since an answer may come from a network fetch on another
     * thread.
     */
    private static AMoAdNativeInfo request(String sid) {
        final AtomicReference<AMoAdNativeInfo> result = new AtomicReference<>();
        // A one-element array lets the lambda set a flag that waitFor can read.
        final boolean[] answered = new boolean[1];
        manager().requestAd(sid, info -> {
            result.set(info);
            answered[0] = true;
        });
        waitFor(() -> answered[0]);
        return result.get();
    }

    @Test
    public void preparedSlotGivesTheServersAdsThenFromItsCache() {
        manager().prepareAd("app12");
        AMoAdNativeInfo first = request("app12");
        assertEquals("app12 ad 1-1", first.getTitleShort());
        assertEquals("The app12 ad 1-1", first.getTitleLong());
        assertEquals("Service app12", first.getServiceName());
        assertEquals("http://localhost:18080/click/app12/1-1", first.getLink());
        assertEquals("http://localhost:18080/creatives/icon.png", first.getIconUrl());

        final AMoAdNativeInfo[] second = new AMoAdNativeInfo[1];
        // Not waited for: the assert right after only passes if a cached ad answers synchronously.
        manager().requestAd("app12", info -> second[0] = info);
        assertEquals("app12 ad 1-2", second[0].getTitleShort());
        List<String> fetches = requests("/native?sid=app12");
        // Both ads came from one fetch, so the second request was served from the cache.
        assertEquals(1, fetches.size());
        // The logged request line ends with its user agent, which must not be null or the HTTP
        // library's default.
        assertFalse(fetches.get(0), fetches.get(0).endsWith("UA=null") || fetches.get(0).contains("UA=Apache"));
    }

    @Test
    public void userAgentIsReadOnTheMainThreadToo() throws InterruptedException {
        final Thread main = Thread.currentThread();
        // Interrupts the main thread after 10 s, so a user-agent read that hangs ends the test
        // instead of stalling the run.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
                main.interrupt(); // ends a wait that would hang
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        final long start = System.nanoTime();
        try {
            assertNotNull(AMoAdGlobal.getInstance(RuntimeEnvironment.getApplication()).getUserAgent());
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        } finally {
            watchdog.interrupt();
            watchdog.join();
            // Clears any interrupt the watchdog set before it was stopped, so it can't leak into
            // the next test.
            Thread.interrupted();
        }
    }

    @Test
    public void requestBeforePrepareGivesNull() {
        final boolean[] answered = new boolean[1];
        // An unprepared slot answers null at once, before requestAd returns.
        manager().requestAd("never-prepared", info -> {
            assertNull(info);
            answered[0] = true;
        });
        assertTrue(answered[0]);
    }

    @Test
    public void prepareRejectsBadValuesAndASecondForm() {
        // Each pair is a begin index and an interval. Begin -1 or 1025 and interval 1 or 1025 must
        // all throw.
        for (int[] bad : new int[][] {{-1, 2}, {1025, 2}, {0, 1}, {0, 1025}}) {
            try {
                manager().prepareAd("bad-values", bad[0], bad[1]);
                fail("accepted " + bad[0] + ", " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Preparing the list form again with other values is allowed. Switching the same sid to
        // another prepareAd form is not.
        manager().prepareAd("two-forms", 0, 0);
        manager().prepareAd("two-forms", 5, 2);
        try {
            manager().prepareAd("two-forms", 5, 2, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            manager().prepareAd("two-forms");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void responseOfAnotherFormIsDropped() {
        manager().prepareAd("list11");
        // list11 is prepared in a form that doesn't match the display format its server answer
        // carries, so the ad is dropped.
        assertNull(request("list11"));
    }

    @Test
    public void expiredAdsAreDropped() {
        manager().prepareAd("expired");
        // The second answer is ad 2-1, from a new fetch: the rest of the first batch had expired.
        assertEquals("expired ad 1-1", request("expired").getTitleShort());
        assertEquals("expired ad 2-1", request("expired").getTitleShort());
    }

    @Test
    public void eachUnitCycleStartsOnAUnitZeroAd() {
        manager().prepareAd("units");
        // For this sid the first ad served is 1-2, and later requests follow in order.
        assertEquals("units ad 1-2", request("units").getTitleShort());
        assertEquals("units ad 1-3", request("units").getTitleShort());
        assertEquals("units ad 1-4", request("units").getTitleShort());
    }

    @Test
    public void impressionIsSentOnceAfterTheDelay() {
        manager().prepareAd("app10", false);
        AMoAdNativeInfo info = request("app10");
        // Repeated calls before the delay still give one impression.
        info.sendImpression();
        info.sendImpression();
        // Nothing is sent at 499 ms. The extra millisecond reaches the 500 ms delay.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertTrue(requests("/imp/").isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        waitFor(() -> !requests("/imp/app10/1-1").isEmpty());
        info.sendImpression();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A call after the impression went out sends nothing new.
        assertEquals(1, requests("/imp/").size());
    }

    @Test
    public void clickOpensTheLinkOrTheStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        manager().prepareAd("store");
        // An ad using the store opens a market page for its app id and still reports the click to
        // the server.
        request("store").onClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.app1", store.getDataString());
        waitFor(() -> !requests("/click/store/1-1").isEmpty());

        // For app11 prepared this way, the click opens the link itself and no separate click
        // request is sent.
        manager().prepareAd("app11", true, true);
        request("app11").onClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("http://localhost:18080/click/app11/"));
        assertTrue(requests("/click/app11").isEmpty());
    }

    @Test
    public void optoutIsSentWhenAdTrackingIsLimited() {
        // The manager is a singleton, so the flag is reset in finally for the other tests.
        manager().setLimitAdTrackingEnabled(true);
        try {
            manager().prepareAd("empty");
            assertNull(request("empty"));
        } finally {
            manager().setLimitAdTrackingEnabled(false);
        }
        // The trailing space is the end of the query in the logged request line, so optout=1 must
        // be its last parameter.
        assertTrue(requests("/native?sid=empty").get(0).contains("&optout=1 "));
    }

    @Test
    public void preloadDownloadsIconsAndImages() {
        manager().prepareAd("app11", true, true);
        waitFor(() -> !requests("/creatives/icon.png").isEmpty() && !requests("/creatives/image.png").isEmpty());
    }

    @Test
    public void deleteTargetingReportsEachAdsApp() {
        // The first ad's app is not installed and the second one's is. That gives installed=0 and
        // installed=1 in the two reports.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app2";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        manager().prepareAd("dt");
        waitFor(() -> requests("/dt?").size() == 2);
        assertTrue(requests("/dt?").get(0).contains("&id_type=uuid&adv_id=adv1-1&app_id=com.example.app1&installed=0 "));
        assertTrue(requests("/dt?").get(1).contains("adv_id=adv1-2&app_id=com.example.app2&installed=1"));
    }

    @Test
    public void serverValuesAreKeptForTheSlot() {
        // Begin 1, interval 3. Four requests use up the first batch and trigger a second fetch.
        manager().prepareAd("list10", 1, 3, false);
        for (int i = 0; i < 4; i++) {
            request("list10");
        }
        List<String> fetches = requests("/native?sid=list10");
        assertEquals(2, fetches.size());
        assertFalse(fetches.get(0).contains("fq="));
        // The second fetch sends back the fq value from the first answer.
        assertTrue(fetches.get(1).contains("&fq=list10.1 "));
        NativeSpot spot = manager().getNativeSpot("list10");
        // The slot keeps its prepared begin index. The server's values 3 and 5 are only stored as
        // latest.
        assertEquals(1, spot.getBeginIndex());
        assertEquals(3, spot.getLatestBeginIndex());
        assertEquals(5, spot.getLatestInterval());
        manager().prepareAd("list10", 1, 3, false);
        // Preparing again applies the latest server values, on the same NativeSpot object.
        assertEquals(3, spot.getBeginIndex());
        assertEquals(5, spot.getInteval());
        assertSame(spot, manager().getNativeSpot("list10"));
    }
}
