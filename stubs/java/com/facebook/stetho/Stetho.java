package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Stetho (com.facebook.stetho:stetho), the debug bridge to desktop developer tools:
 * there is no such bridge here, so initialising only notes it in the log.
 */
public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
        Log.d("Stetho", "initializeWithDefaults " + context.getPackageName());
    }
}
