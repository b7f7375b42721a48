/*
 * Shows one link, passed in the launching intent under TAG_LINK, in a web view, and closes itself
 * when there is no link or when close or onParentClick is invoked. onCreate reads the extras,
 * configures the WebView and installs a client that hides the progress bar and resizes iframe
 * containers once a page finishes. It then schedules the load for 500 ms later. onDestroy blanks
 * the view so the page stops showing content.
 */
package com.bramelia.android.reader.Activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;

public class ReaderPopupWebActivity extends AppCompatActivity {

    WebView webView;
    String linkUrl;


    /**
     * Takes a View so it can serve as a click handler; it only finishes the activity.
     */
    public void close(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.reader_popover_activity);
        // Failures reading the extras, such as getExtras() returning null, are caught and leave
        // linkUrl null, and the check below turns that into finish().
        try {
            getIntent().getExtras().getString("bookKey", null);
            getIntent().getExtras().getString("encryptKey", null);
            linkUrl = getIntent().getExtras().getString("TAG_LINK", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning here keeps the WebView setup from running on an activity that is already
        // finishing, and leaves webView null.
        if (linkUrl == null) {
            finish();
            return;
        }
        webView = findViewById(IdResources.reader_popup_webview);
        WebSettings settings = webView.getSettings();
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When a page finishes loading, the spinner is removed and the web view made
                // visible.
                super.onPageFinished(view, url);
                findViewById(IdResources.reader_popup_progressbar).setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                // The script gives each .iframe_parent element an explicit height, 1024 when its
                // measured height is 0, and depends on jQuery being defined by the loaded page;
                // evaluateJavascript exists from KITKAT, so older devices run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("$('.iframe_parent').each(function () {\n    $(this).css('height', $(this).height() == 0 ? '1024' : $(this).height());\n});", null);
                } else {
                    webView.loadUrl("javascript:$('.iframe_parent').each(function () {\n    $(this).css('height', $(this).height() == 0 ? '1024' : $(this).height());\n});");
                }
            }
        });

        // The link is loaded 500 ms after onCreate on the main thread, unless the popup is
        // closing or gone by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed())
                    return;
                webView.loadUrl(linkUrl);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is still null when onCreate returned early for a missing link, hence the check.
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Like close, finishes the popup when the parent view is clicked.
     */
    public void onParentClick(View v) {
        finish();
    }
}
