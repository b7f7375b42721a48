package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the social sign-in SDK's FacebookSdk (facebook-core): keeps the application
 * context and reads the application id from the manifest meta-data
 * "com.facebook.sdk.ApplicationId".
 */
public final class FacebookSdk {

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext != null) {
            return;
        }
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object id = meta == null ? null : meta.get("com.facebook.sdk.ApplicationId");
            applicationId = id instanceof Integer ? applicationContext.getString((Integer) id) : (String) id;
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static synchronized Context getApplicationContext() {
        // This is null before sdkInitialize here, whereas the SDK's getters throw when it has not
        // been initialised.
        return applicationContext;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
