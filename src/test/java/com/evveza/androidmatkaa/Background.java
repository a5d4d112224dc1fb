/*
 * Two ways for tests to wait: store runs a call on one shared worker thread and blocks for its
 * result, and idleUntil runs the main looper until a condition holds.
 */
package com.evveza.androidmatkaa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test helpers for work off the main thread: Room refuses the main thread, and Room, Volley and
 * Glide answer on the main looper, which the tests idle while they wait.
 */
final class Background {
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    static <T> T store(Callable<T> call) throws Exception {
        // A failure inside the call comes back wrapped in ExecutionException; with one thread,
        // calls run in the order they are submitted.
        return io.submit(call).get();
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            // Ten-second budget, checked before each round, so a condition that never holds fails
            // with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
