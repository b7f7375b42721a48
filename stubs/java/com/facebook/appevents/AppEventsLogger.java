package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * Stand-in for the social sign-in SDK's AppEventsLogger (facebook-core): app activation is
 * written to the log; the anonymous device id is made once and kept in the SDK's preferences.
 */
public class AppEventsLogger {

    private static final String PREFS = "com.facebook.sdk.appEventPreferences";
    private static final String GUID_KEY = "anonymousAppDeviceGUID";

    public static void activateApp(Application application) {
        FacebookSdk.sdkInitialize(application);
        Log.d("AppEventsLogger", "activateApp " + FacebookSdk.getApplicationId()
                + " device " + getAnonymousAppDeviceGUID(application));
    }

    public static synchronized String getAnonymousAppDeviceGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(GUID_KEY, null);
        if (guid == null) {
            guid = "XZ" + UUID.randomUUID();
            prefs.edit().putString(GUID_KEY, guid).apply();
        }
        return guid;
    }
}
