package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (firebase-analytics): events and the user id are written to
 * the log only.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Unlike Firebase, no name or parameter checks: invalid events are logged, not dropped.
     */
    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "event " + name + " " + params + " user " + userId);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public static class Param {
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }
}
