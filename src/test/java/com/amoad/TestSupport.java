package com.amoad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amoad.stub.AdServerStub;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Waits for work of other threads, running the main looper meanwhile (the library's background
 * threads wait for it).
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric gives each test a new application, and the library keeps one per process: drops
     * the library's singletons so that they take the new one.
     */
    public static void resetLibrary() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {AMoAdNativeManager.class, AMoAdGlobal.class, AppDeleteTargeting.class,
                BitmapDownloadManager.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * The requests that the stand-in got whose path starts with the prefix.
     */
    public static List<String> requests(AdServerStub server, String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    public static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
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
