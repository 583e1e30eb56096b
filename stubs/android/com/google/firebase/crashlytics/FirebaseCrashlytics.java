/*
 * Stand-in for Firebase Crashlytics, which can't be had here: what the app reports goes to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded", throwable);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }
}
