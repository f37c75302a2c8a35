/*
 * Gives each Robolectric test class one AdServerStub that runs from its first test to its last,
 * and clears the library's singletons before every test. It also filters the recorded request
 * lines by path prefix and polls a condition while running queued main-looper work.
 */
package com.amoad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amoad.stub.AdServerStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Base of the tests that use the stand-in ad server, which runs while a test class runs; and the
 * waiting that the library's background threads need.
 */
public abstract class TestSupport {
    /**
     * Shared by every test of the class and set only in startServer; AdServerStub binds the fixed
     * port 18080, so one class's server must be stopped before the next class starts.
     */
    protected static AdServerStub sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new AdServerStub();
    }

    @AfterClass
    public static void stopServer() {
        // Frees the port so the next class's startServer can bind it; if startServer threw,
        // sServer is still null here.
        sServer.stop();
    }

    /**
     * Robolectric gives each test a new application, and the library keeps one per process: drops
     * the library's singletons so that they take the new one.
     */
    @Before
    public void resetSingletons() throws ReflectiveOperationException {
        // Each listed class must declare a static field named exactly sInstance, or
        // getDeclaredField throws and every test fails in setup.
        for (Class<?> singleton : new Class<?>[] {AMoAdNativeManager.class, AMoAdGlobal.class, AppDeleteTargeting.class,
                BitmapDownloadManager.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // The target is null because the field is static.
            instance.set(null, null);
        }
    }

    /**
     * The requests that the stand-in got whose path starts with the prefix.
     */
    protected static List<String> requests(String prefix) {
        return requests(sServer, prefix);
    }

    /**
     * Lines have the form "PATH?QUERY UA=agent" and keep their arrival order, so "/imp/" matches
     * "/imp/list10/1-1?... UA=...".
     */
    public static List<String> requests(AdServerStub server, String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Tries the condition for up to 10 seconds. Each round runs the tasks queued on the main
     * looper, so callbacks that background threads post to it can run, then sleeps 10 ms.
     */
    public static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
