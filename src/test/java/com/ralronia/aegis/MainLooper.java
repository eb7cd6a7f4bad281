/*
 * Test helper that moves main-thread work forward while a test waits for an asynchronous result.
 */
package com.ralronia.aegis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs Robolectric's paused main looper, advancing its clock, until a condition holds or ten
 * seconds of real time have passed.
 */
public final class MainLooper {
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Each pass advances the looper clock by 20 ms and runs due tasks, then sleeps 5 ms so
        // background threads can post results.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Checks once more, so a condition met on the last pass still counts.
        return done.getAsBoolean();
    }
}
