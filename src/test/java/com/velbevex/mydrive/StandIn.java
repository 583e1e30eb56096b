package com.velbevex.mydrive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * The host's part in the tests: the stand-in backend on free ports of this machine, the settings
 * pointed at it, and a main looper that runs while a test waits for the app.
 */
public final class StandIn {
    public static final Backend BACKEND;

    static {
        // Retrofit hands its callbacks to the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("standin.drive.delay", "300");
        System.setProperty("standin.drive.interval", "200");
        try {
            BACKEND = Backend.start(0, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mydrive.api.url", BACKEND.getUrl());
        System.setProperty("search.api.url", BACKEND.getUrl());
    }

    private StandIn() {
    }

    /** Fresh seeded state for a test. */
    public static void reset() {
        try {
            BACKEND.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
