/*
 * Shows a WebView from activity_registration_sge with JavaScript enabled and loads the remote
 * registration page in it.
 */
package com.bramelia.android.login.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;

public class sgeregActivity extends Activity{
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_registration_sge);

        WebView w = (WebView) findViewById(IdResources.webview);

        // Enabled before loadUrl so scripts on the first page run.
        w.getSettings().setJavaScriptEnabled(true);
        w.loadUrl("https://registration.library.example/index.php/register");
    }
}
