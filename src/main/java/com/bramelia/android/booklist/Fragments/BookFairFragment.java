/*
 * Shows the book fair web page inside the booklist activity and drives its WebView from the
 * activity's shared toolbar. After the view exists, the toolbar gets the store menu, whose
 * refresh, back and forward items act on the WebView. The WebView then loads the book fair link
 * plus the URL suffix. Some navigations become app actions instead: logout, the library page and
 * tel: links, while new-window requests open in a dialog. The suffix survives recreation through
 * the saved instance state.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BookFairFragment extends Fragment {
    private BooklistActivity activity;
    private Toolbar toolbar;
    private WebView webView;
    /**
     * Appended to the book fair link when the page loads. It is set by the one-argument
     * constructor or restored in onCreate, and written back out in onSaveInstanceState.
     */
    private String urlSuffix;

    /**
     * Used when the system recreates the fragment, in which case urlSuffix is read from the saved
     * state instead.
     */
    public BookFairFragment() {
    }

    public BookFairFragment(String urlSuffix) {
        super();
        this.urlSuffix = urlSuffix;
    }

    /**
     * Needs activity, which onCreateView assigns, and reuses the activity's toolbar, so the click
     * listener set here replaces any earlier one. The menu's search item stays hidden. The handler
     * reads the webView field only when an item is clicked, which is why it can be installed
     * before setupWebView assigns that field.
     */
    private void setupToolbar(){
        toolbar = getActivity().findViewById(IdResources.toolbar);
        toolbar.setTitle(getString(StringIds.booklist_drawer_book_fair));
        toolbar.inflateMenu(MenuIds.booklist_store_menu);
        toolbar.getMenu().findItem(IdResources.booklist_store_menu_search).setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == IdResources.booklist_store_menu_refresh) {
                    webView.reload();
                    return true;
                } else if (id == IdResources.booklist_store_menu_back) {
                    webView.goBack(); return true;
                } else if (id == IdResources.booklist_store_menu_forward) {
                    webView.goForward(); return true;
                }
                // Items other than refresh, back and forward return false, so they are not
                // reported as handled.
                return false;
            }
        });
        activity.configureToolbar(toolbar);
    }

    private void setupWebView(){
        webView = getView().findViewById(IdResources.booklist_store_fragment_webview);
        webView.setWebViewClient(new WebViewClient(){
            // Returns true when the app takes over the URL, so the WebView does not load it. The
            // first two checks ignore case but need an exact match. With store_link L, only
            // L/home/logout?ret_url=L logs out, and only L/myaccount/library refreshes the
            // activity's controller and switches to the library.
            private boolean handleUrl(String url){
                String link = getString(StringIds.store_link);
                if (url.equalsIgnoreCase(link + "/home/logout?ret_url=" + link)) {
                    LoginHelper.logout(activity); return true;
                } else if (url.equalsIgnoreCase(link + "/myaccount/library")){
                    activity.controller.refresh(); activity.showMyLibrary(); return true;
                } else if (url.startsWith("tel:")){
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                } return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through handleUrl, so the same rules apply whichever one the
                // WebView calls; when handleUrl declines, the default decision stands.
                return handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Runs as each page becomes visible, so back and forward match the new history. If
                // a lookup finds no view, the call throws, the exception is ignored and the page
                // still shows.
                try {
                    toolbar.findViewById(IdResources.booklist_store_menu_back).setEnabled(view.canGoBack());
                } catch (Exception ignored){}
                try {
                    toolbar.findViewById(IdResources.booklist_store_menu_forward).setEnabled(view.canGoForward());
                } catch (Exception ignored){}
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            // Open new windows
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning true tells the WebView the app takes the new window; the result
                // message is handed to the dialog, which completes the window request.
                PaymentDialogFragment.newInstance(resultMsg).show(activity.getSupportFragmentManager(), "");
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings settings = webView.getSettings();
        // JavaScript, multiple windows and automatic window opening together let page scripts
        // reach onCreateWindow above.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Loads only after both clients are set, so the first page already passes through the URL
        // checks.
        webView.loadUrl(getString(StringIds.book_fair_link) + urlSuffix);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (after a rotation or a restart): the suffix comes from the saved state
        if (savedInstanceState != null) urlSuffix = savedInstanceState.getString("urlSuffix");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("urlSuffix", urlSuffix);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored here because setupToolbar and setupWebView, both run later from onViewCreated,
        // depend on it.
        activity = (BooklistActivity) getActivity();
        return inflater.inflate(LayoutIds.booklist_store_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        setupWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a Store screen view on every resume, with the account's username and the app name
        // as custom dimensions.
        Tracker t = ((BaseApplication) activity.getApplication()).getTracker();
        t.setScreenName("Store");
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, activity.account.username)
                .setCustomDimension(2, null)
                .setCustomDimension(3, getString(StringIds.app_name))
                .build());
    }
}
