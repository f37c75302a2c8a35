/*
 * Checks that ViewabilityTrackingView calls its callback exactly once after its 200x100 layout has
 * stayed visible for AMoAdInViewRateMonitor.VIMP_TIME_REQUIREMENTS ms, that hiding the layout
 * restarts the timing, and that detaching stops it. Time moves only when idle advances the main
 * looper's clock.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTrackingViewTest {
    private FrameLayout mAdLayout;
    /**
     * How many times the callback has run.
     */
    private int mCompleted;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        mAdLayout = new FrameLayout(activity);
        activity.setContentView(mAdLayout, new FrameLayout.LayoutParams(200, 100));
        mAdLayout.addView(new ViewabilityTrackingView(activity, () -> mCompleted++));
        // Lets layout and attach run; these 50 ms count toward the first test's total.
        idle(50);
    }

    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void completesOnceAfterTheLayoutStayedInView() {
        // With setup's 50 ms, the clock is at VIMP-100 here and at VIMP+100 after the next idle.
        // The later 3000 ms must not fire the callback again.
        idle(AMoAdInViewRateMonitor.VIMP_TIME_REQUIREMENTS - 150);
        assertEquals(0, mCompleted);
        idle(200);
        assertEquals(1, mCompleted);
        idle(3000);
        assertEquals(1, mCompleted);
    }

    @Test
    public void aDipBelowHalfRestartsTheCount() {
        idle(600);
        mAdLayout.setVisibility(View.INVISIBLE);
        idle(200);
        mAdLayout.setVisibility(View.VISIBLE);
        // The 650 ms visible before the hide did not count: VIMP-150 ms after showing again gives
        // no call, and 50 ms past the requirement gives one.
        idle(AMoAdInViewRateMonitor.VIMP_TIME_REQUIREMENTS - 150);
        assertEquals(0, mCompleted);
        idle(200);
        assertEquals(1, mCompleted);
    }

    @Test
    public void neverCompletesAfterDetach() {
        idle(500);
        // Detaches the tracking view after 550 ms visible.
        mAdLayout.removeAllViews();
        idle(3000);
        assertEquals(0, mCompleted);
    }
}
