/*
 * Sets up process-wide services when the app starts and supplies shared helpers for activities.
 * onCreate starts the Facebook SDK, Stetho and, if enabled, the beacon service. Activities call
 * applyLanguage before building their views so that their resources follow the stored language
 * tag. showLanguageDialog lets the user pick a language and relaunches the app when the choice
 * differs. getTracker lazily builds one analytics tracker and reuses it on later calls.
 */
package com.bramelia.android;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.util.PreferenceUtils;
import com.facebook.FacebookSdk;
import com.facebook.stetho.Stetho;

import java.util.Locale;

public class BaseApplication extends Application {

    /**
     * Created on the first getTracker call and never reset after that.
     */
    private com.google.android.gms.analytics.Tracker mTracker;
    /**
     * Public and non-final, so other code can swap which activity class it holds, with
     * BooklistActivity as the default.
     */
    public Class mainActivityClass = BooklistActivity.class;

    /**
     * synchronized so that two threads calling at once cannot each see null and build separate
     * trackers. The tracker reports exceptions but leaves activity tracking and advertising-id
     * collection off.
     */
    public synchronized com.google.android.gms.analytics.Tracker getTracker() {
        if(mTracker == null)
        {
            mTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(false);
            mTracker.enableAdvertisingIdCollection(false);

        }
        return mTracker;
    }

    public void applyLanguage(Context context)
    {
        // The tag is read through the application context, but only the resources of the passed
        // context are updated. When no tag is stored, the default from R.string.language_default
        // is used.
        String languageToLoad = PreferenceUtils.getString(this, "LANGUAGE_TAG", null);
        if(languageToLoad == null)
            languageToLoad = getString(R.string.language_default);

        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(languageToLoad));
        // Writes the new locale into that context's Resources in place. Strings loaded afterwards
        // use it, but views built earlier keep their old text.
        res.updateConfiguration(conf, dm);
    }
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install must run right after super.attachBaseContext, before any class from a
        // secondary dex file is loaded.
        androidx.multidex.MultiDex.install(this);
    }

    public void showLanguageDialog(Context context)
    {
        // The position in this array is the which index handled below: 0 maps to "en" and 1 maps
        // to "ms".
        final CharSequence[] languages = {"English", "Bahasa Melayu"};

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context, R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.language_select));
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String currentLanguage = PreferenceUtils.getString(BaseApplication.this, "LANGUAGE_TAG", null);
                if(currentLanguage == null)
                    currentLanguage = getString(R.string.language_default);

                String languageToLoad = null;
                // If the picked language already equals the current tag, languageToLoad stays null
                // and nothing happens. For example, with "en" stored, picking English does
                // nothing, while picking Bahasa Melayu yields "ms".
                switch(which)
                {
                    case 0:
                        //English
                        if (!currentLanguage.equals("en"))
                        {
                            languageToLoad = "en";
                        }
                        break;
                    case 1:
                        //Malay
                        if (!currentLanguage.equals("ms"))
                        {
                            languageToLoad = "ms";
                        }
                        break;
                }

                if (languageToLoad != null)
                {
                    // Only reached when the language changed. The new tag is handed to
                    // PreferenceUtils, and then the app's launch intent is started again so the
                    // first screen reapplies the language.
                    PreferenceUtils.putString(BaseApplication.this, languageToLoad, "LANGUAGE_TAG", null);
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of the
                    // launch activity in the task.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });

        builder.create().show();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());
        com.facebook.appevents.AppEventsLogger.activateApp(this);
        Stetho.initializeWithDefaults(this);
        // Start the beacon service when it is enabled.
        if (BeaconService.restoreBeaconState(this)) {
            BeaconService.startBeaconService(this);
        }

        // setWebContentsDebuggingEnabled exists only from KitKat onward. Even there, it is enabled
        // only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }
}
