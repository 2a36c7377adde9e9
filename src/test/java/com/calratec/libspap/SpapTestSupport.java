package com.calratec.libspap;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/** Waits for what the transports' own threads do, running the main looper meanwhile. */
final class SpapTestSupport {

    private SpapTestSupport() {}

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for count bytes on the handle and returns them as text. */
    static String read(spap s, int handle, int count) throws InterruptedException {
        waitUntil(() -> s.ReadDataAvailable(handle) >= count);
        int n = (int) s.ReadData(handle, count);
        return new String(s.m_byteData, 0, n);
    }
}
