/*
 * Lets tests wait on asynchronous SDK work under Robolectric's paused main looper. until
 * alternates looper idling with short real sleeps so background threads can post results, and it
 * gives up after ten seconds. initSdk clears the JasmineEngine singleton, runs init, and waits on
 * the callback text. reset clears a static field through reflection between tests. Tests that need
 * SDK state call initSdk first.
 */
package com.aldevan.cantaloupe;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs Robolectric's paused main looper while the SDK's background threads and the stand-in server work. */
public final class Idle {

    private Idle() {
    }

    /** Idles the main looper, moving its clock by stepMillis each round, until done holds or 10 s of real time pass. */
    public static boolean until(BooleanSupplier done, long stepMillis) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            try {
                // Idling only advances the looper's clock; the real sleep gives background threads
                // time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the condition as unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Checks again so a condition that turned true during the last round still counts.
        return done.getAsBoolean();
    }

    public static boolean until(BooleanSupplier done) {
        // A step of 0 runs tasks already due without moving the looper clock.
        return until(done, 0);
    }

    /** Initialises the SDK as a host does, against the running ad server stand-in; returns what init reported. */
    public static String initSdk(android.content.Context context, String appId, int channel) {
        // Without this, getInstance would return an engine bound to an earlier test's Application.
        reset(com.aldevan.cantaloupe.engine.JasmineEngine.class, "instance");
        StringBuilder result = new StringBuilder();
        com.aldevan.cantaloupe.engine.JasmineEngine.getInstance(context).init(appId, channel,
                new com.aldevan.cantaloupe.engine.JasmineEngine.InitCallBack() {
                    @Override
                    public void initSuccess() {
                        result.append("initSuccess");
                    }

                    @Override
                    public void initFailed(String error) {
                        result.append("initFailed ").append(error);
                    }
                });
        // The wait's result is ignored; on timeout the empty string is returned.
        until(() -> result.length() > 0);
        return result.toString();
    }

    /** Drops a singleton that an earlier test built with its own Application, or zeroes a static long. */
    public static void reset(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            // A long field gets 0L, because setting a primitive field to null throws
            // IllegalArgumentException; any other field gets null.
            f.set(null, f.getType() == long.class ? (Object) 0L : null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
