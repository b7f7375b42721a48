/*
 * Hosts a toolbar and a WebView, and signs the user in by loading a login URL built from the
 * account and host name passed in the intent. The toolbar menu drives reload, back and forward,
 * and the WebView client enables the back and forward items only when history allows. Pages that
 * open a new window are handed to PaymentDialogFragment. onCreate must read both extras before
 * initWebView builds the URL. initToolbar must also run first, because the page callbacks use the
 * toolbar field.
 */
package com.bramelia.android.booklist.Activties;

import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Fragments.PaymentDialogFragment;
import com.bramelia.android.util.AppUtils;

import com.google.gson.Gson;

import java.net.URLEncoder;

public class ElibActivity extends AppCompatActivity {

  private Toolbar toolbar;
  private WebView webView;
  private Account credentials;
  private String elibUrl;

  private void initToolbar() {
    toolbar = findViewById(IdResources.toolbar);
    toolbar.setTitle(getString(StringIds.booklist_free_ebook_zone));
    toolbar.setNavigationIcon(DrawableRes.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ElibActivity.this.onBackPressed();
      }
    });
    toolbar.inflateMenu(MenuIds.booklist_elib_menu);
    // Returns true only for the three known items, so other menu ids are left unhandled.
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == IdResources.booklist_store_menu_refresh) {
          webView.reload();
          return true;
        }
        if (id == IdResources.booklist_store_menu_back) {
          webView.goBack();
          return true;
        }
        if (id == IdResources.booklist_store_menu_forward) {
          webView.goForward();
          return true;
        }
        return false;
      }
    });
  }

  private void initWebView() {
    webView = findViewById(IdResources.booklist_store_fragment_webview);
    webView.setWebViewClient(new WebViewClient() {

      // Always returns false, so both shouldOverrideUrlLoading overloads fall back to the default
      // WebViewClient behaviour.
      private boolean shouldBlockUrl(final String url) {
        return false;
      }

      @Override
      public void onPageCommitVisible(final WebView view,
                                      final String url) {
        super.onPageCommitVisible(view, url);
        // Each lookup is wrapped on its own. A failure on one item, such as a null view, then
        // stops neither the other item nor the page callback.
        try {
          toolbar.findViewById(IdResources.booklist_store_menu_back)
              .setEnabled(view.canGoBack());
        } catch (Exception e) {
        }
        try {
          toolbar.findViewById(IdResources.booklist_store_menu_forward)
              .setEnabled(view.canGoForward());
        } catch (Exception e) {
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view,
                                              final WebResourceRequest request) {
        return shouldBlockUrl(request.getUrl()
            .toString()) || super
            .shouldOverrideUrlLoading(view, request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view,
                                              final String url) {
        return shouldBlockUrl(url) || super
            .shouldOverrideUrlLoading(view, url);
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view,
                                    final int newProgress) {
        super.onProgressChanged(view, newProgress);
      }

      // Returning true tells WebView that the app will supply the new window through resultMsg.
      // resultMsg is passed to the dialog fragment, which completes the request.
      @Override
      public boolean onCreateWindow(final WebView view,
                                    final boolean isDialog,
                                    final boolean isUserGesture,
                                    final Message resultMsg) {
        PaymentDialogFragment.newInstance(resultMsg).show(getSupportFragmentManager(), "");
        return true;
      }
    });
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Both multiple windows and script-opened windows must be on for onCreateWindow to be called.
    webSettings
        .setSupportMultipleWindows(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    try {
      // This is seconds since the epoch plus 1000; for example, 5,000,000 ms gives 5000 s and then
      // 6000. The same string goes into the URL path and into the md5 input.
      long timestamp = (System.currentTimeMillis() / 1000) + 1000;
      String timestampString = "" + timestamp;
      // loginKey is URL-encoded because it becomes a path segment. school only feeds the hash and
      // is not sent.
      String schoolName = URLEncoder
          .encode(credentials.loginKey, "utf-8");
      String apiKey = AppUtils
          .md5(timestampString + credentials.school);
      String url = "https://" + elibUrl + "/loginapi/mobile/"
          + schoolName + "/" + timestampString + "/" + apiKey;
      webView
          .loadUrl(url);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Gson returns null for a missing extra, which surfaces later as the exception caught in
    // initWebView.
    credentials = new Gson().fromJson(getIntent().getExtras()
        .getString("https://api.e-sentral.com/index.php/devlogin/login"), Account.class);
    elibUrl = getIntent().getExtras()
        .getString("elibUrlFromBeacon");

    setContentView(LayoutIds.booklist_elib_activity);

    initToolbar();
    initWebView();

  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
