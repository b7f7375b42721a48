package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (firebase-crashlytics): reports are written to the log only.
 */
public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;
    private String userId;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setCustomKey(String key, String value) {
        // Only logged here, not attached to later reports as in Crashlytics.
        Log.d("FirebaseCrashlytics", "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "non-fatal for user " + userId, throwable);
    }
}
