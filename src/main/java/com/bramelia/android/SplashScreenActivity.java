/*
 * Serves as the entry activity that decides where a launch goes. It first applies the stored
 * language, then reads any link path from the intent. If an account is signed in, it finishes
 * login with the intent extras and that path; otherwise it opens the login screen.
 */
package com.bramelia.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.account.Account;
import com.bramelia.android.loginhelper.LoginHelper;

public class SplashScreenActivity extends AppCompatActivity {

    private boolean handleDeepLink(String appLinkPath)
    {
        Bundle extras = getIntent().getExtras();
        String redirectType = null;
        if (extras != null) {
            redirectType = extras.getString("redirect_type");
        }

        // When the task is reopened from recents, the old intent is delivered again. Its extras
        // are dropped unless they carry a redirect_type.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            /** Launched from recents: ignore the old extras **/
            if (redirectType == null)
                extras = null;
        }

        // The result depends only on whether an account is signed in. A link path alone never
        // makes this return true.
        String account = Account.getSignedIn(this);
        if (account != null)
        {
            LoginHelper.completeLogin(this, Account.getAccount(this, account), extras, appLinkPath);
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication) getApplication()).applyLanguage(this);

        // With no data URI, getData returns null and getPath throws. The catch then leaves
        // appLinkPath as null.
        String appLinkPath = null;
        try {
            Uri appLinkData = getIntent().getData();
            appLinkPath = appLinkData.getPath();
        } catch (Exception e) {

        }
        if(!handleDeepLink(appLinkPath))
        {
            LoginHelper.openLoginScreen(this);
        }
    }
}
