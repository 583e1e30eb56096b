/*
 * Stand-in for Google Places, which needs the real maps and can't be had here: it keeps the key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
