/*
 * Shows the online store in a WebView, logging the user in through a signed login path and
 * optionally opening a search, a single book or a redirect. Static factories set either bookId,
 * searchQuery or the redirect pair. These are saved in onSaveInstanceState and restored in
 * onCreate, since a recreated fragment comes back through the empty constructor. onViewCreated
 * builds the toolbar, then the search box, then the WebView, which loads the start page. Links
 * that signal logout, a purchase or the library are caught before loading and turned into app
 * actions, and new windows opened by the page are shown in a PaymentDialogFragment.
 */
package com.bramelia.android.booklist.Fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.adapter.BookListAdapter;
import com.bramelia.android.booklist.adapter.SearchSuggestionsAdapter;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BooklistStoreFragment extends Fragment {

    private BooklistActivity activity;
    private Toolbar toolbar;
    private WebView webView;

    /**
     * At most one of bookId and searchQuery shapes the start URL; searchQuery wins if both are
     * set.
     */
    private String bookId;
    private String searchQuery;
    private String redirectType;
    private String redirectTo;
    private String storeUrl;

    public BooklistStoreFragment(){

    }

    private BooklistStoreFragment(String bookId){
        this.bookId =bookId;
    }

    private BooklistStoreFragment(String redirectType,String redirectTo){
        this.redirectType =redirectType;
        this.redirectTo =redirectTo;
    }

    /**
     * The flag is never read; it only tells this overload apart from the single-String one that
     * takes a book id.
     */
    private BooklistStoreFragment(String searchQuery,boolean searchFlag){
        this.searchQuery =searchQuery;
    }

    public static BooklistStoreFragment withBookId(String bookId) {
        return new BooklistStoreFragment(bookId);
    }

    /**
     * Scans the activity's books, ignoring case, and returns the last match, or null when nothing
     * matches.
     */
    private Book findBookById(String bookIdQuery){
        Book sBook=null;
        for (int i = 0; i < activity.books.size(); i++) {
            if(activity.books.get(i).getBookId().equalsIgnoreCase(bookIdQuery)){
                sBook =activity.books.get(i);
            }
        }
        return sBook;
    }

    public static BooklistStoreFragment withSearch(String query) {
        return new BooklistStoreFragment(query,true);
    }

    public static BooklistStoreFragment create() {
        return new BooklistStoreFragment();
    }

    public static BooklistStoreFragment newInstance(String redirectType, String redirectTo) {
        return new BooklistStoreFragment( redirectType, redirectTo);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (after a rotation or a restart): the page comes from the saved state
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookId");
            searchQuery = savedInstanceState.getString("searchQuery");
            redirectType = savedInstanceState.getString("redirectType");
            redirectTo = savedInstanceState.getString("redirectTo");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bookId", bookId);
        outState.putString("searchQuery", searchQuery);
        outState.putString("redirectType", redirectType);
        outState.putString("redirectTo", redirectTo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity is set here rather than in onCreate; everything that uses it runs from
        // onViewCreated on.
        activity = (BooklistActivity) getActivity();
        return inflater.inflate(LayoutIds.booklist_store_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        setupSearch();
        setupWebView();
    }

    private void setupSearch() {
        // This handler has no listener; it is only used to show a book's details from a
        // suggestion.
        BookActionHandler actionHandler =new BookActionHandler(activity, activity.account,null);
        MenuItem item = toolbar.getMenu().findItem(IdResources.booklist_store_menu_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        SearchSuggestionsAdapter.setupSearch(getActivity(), searchView, activity.books, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(com.bramelia.android.booklist.model.Book book, View view, RecyclerView.Adapter holder) {
                
            }

            @Override
            public void onCoverClick(com.bramelia.android.booklist.model.Book book, ImageView imageView, RecyclerView.Adapter holder) {
                // A suggestion whose id is "search" stands for the typed query and opens a store
                // search with its title; any other suggestion is a real book and opens its
                // details.
                if (book.getBookId().equalsIgnoreCase("search")) {
                    activity.searchStore(book.getTitle());
                } else {
                    if (actionHandler != null) {
                        actionHandler.showDetails(book, false);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view each time the store comes to the front, with the user name, an
        // empty second dimension and the app name as custom dimensions.
        Tracker t =((BaseApplication)activity.getApplication()).getTracker();
        t.setScreenName("Store");
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, activity.account.username)
                .setCustomDimension(2,null)
                .setCustomDimension(3, getString(StringIds.app_name))
                .build());
    }

    private void setupToolbar() {
        toolbar = getActivity().findViewById(IdResources.toolbar);
        // The toolbar belongs to the activity, so old menu items are cleared before this menu is
        // inflated; otherwise each visit would add another copy.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }
        // The title depends on the app name resource and, when storeUrl is set, on its host; if
        // none of the cases apply, the toolbar keeps its previous title.
        if(getResources().getString(StringIds.app_name).equalsIgnoreCase("Alpha Reader")){
            toolbar.setTitle("Library");
        }
        if (storeUrl!=null){
            if(storeUrl.contains("beta")) {
                toolbar.setTitle("Perpustakaan");
            }
        }else if (!getResources().getString(StringIds.app_name).equalsIgnoreCase("Alpha Reader")) {
            toolbar.setTitle(getString(StringIds.booklist_home_store_title));
        }
        toolbar.inflateMenu(MenuIds.booklist_store_menu);
        if(getResources().getString(StringIds.app_name).equalsIgnoreCase("Gamma")){
            toolbar.getMenu().findItem(IdResources.booklist_store_menu_search).setVisible(false);
        }
        // Refresh, back and forward act on the WebView, which setupWebView assigns just after
        // this, so the menu can only be tapped once that has run.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuId = item.getItemId();
                if (menuId == IdResources.booklist_store_menu_refresh) {
                    webView.reload();
                    return true;
                } else if (menuId == IdResources.booklist_store_menu_back) {
                    webView.goBack();
                    return true;
                } else if (menuId == IdResources.booklist_store_menu_forward) {
                    webView.goForward();
                    return true;
                }
                return false;
            }
        });

        activity.configureToolbar(toolbar);
    }

    private void setupWebView() {
        webView = getView().findViewById(IdResources.booklist_store_fragment_webview);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            private boolean handleUrl(String url) {
                String storeUrl = getString(StringIds.store_link);

                // Returns true when the app handles the link itself, which stops the WebView from
                // loading it. The logout link must match exactly, including its return address
                // back to the store.
                if (url.equalsIgnoreCase(storeUrl + "/home/logout?ret_url=" + storeUrl)) {
                    LoginHelper.confirmLogout(activity);
                    return true;
                }
                if (url.contains("ehadith-url-")) {
                    // Opens the info screen for a fixed catalogue book, passing the book and the
                    // account as JSON; if the book isn't in the catalogue, the book extra is
                    // Gson's "null".
                    Intent intent = new Intent(getContext(), BookIistInfoActivity.class);
                    intent.putExtra("BOOKLIST_TAG_BOOKLIST_ITEM", new Gson().toJson(findBookById("185399")));
                    intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", new Gson().toJson(activity.account));
                    startActivity(intent);
                    return true;
                }
                // After the library page or a successful subscription, the catalogue is refreshed
                // so new books appear, then the app switches to My Library instead of the web
                // page.
                if (url.equalsIgnoreCase(storeUrl + "/myaccount/library")) {
                    activity.controller.refresh();
                    activity.showMyLibrary();
                    return true;
                }
                if (url.contains("?subscription=success")) {
                    activity.controller.refresh();
                    activity.showMyLibrary();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                try {
                    // Back and forward are enabled only when the WebView has history in that
                    // direction. Any failure is ignored, for example when findViewById finds no
                    // view for the item and returns null.
                    toolbar.findViewById(IdResources.booklist_store_menu_back).setEnabled(view.canGoBack());
                } catch (Exception e) {

                }
                try {
                    toolbar.findViewById(IdResources.booklist_store_menu_forward).setEnabled(view.canGoForward());
                } catch (Exception e) {

                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                PaymentDialogFragment dialog = PaymentDialogFragment.newInstance(resultMsg);
                dialog.show(activity.getSupportFragmentManager(), "");
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Without these two settings, pages could not open the windows that onCreateWindow turns
        // into the payment dialog.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        try {
            // Auto-login path: encoded user name, timestamp and md5 of timestamp plus token
            String timeStamp = (System.currentTimeMillis() / 1000) + 1000 + "";
            String secret = timeStamp+ activity.account.token;
            // Names with spaces or symbols are form-encoded, for example "a b" becomes "a+b".
            // URLEncoder takes a charset name and throws a checked exception, so the block is
            // wrapped in try.
            String userName =URLEncoder.encode(activity.account.username,"utf-8");
            // Example: the store link + "/loginapi/mobile/a+b/6000/" + md5("6000" + token). The
            // search and book-id variants add one more path segment after the hash.
            String url = getString(StringIds.store_link)+ "/loginapi/mobile/" +
                    userName + "/" +
                    timeStamp + "/" +
                    AppUtils.md5(secret);

            if (searchQuery!=null){
                url = getString(StringIds.store_link)+ "/loginapi/msearch/" +
                        userName + "/" +
                        timeStamp + "/" +
                        AppUtils.md5(secret)+ "/" +
                        searchQuery;
            } else if (bookId!=null){
                url = getString(StringIds.store_link)+ "/loginapi/mobile/" +
                        userName + "/" +
                        timeStamp + "/" +
                        AppUtils.md5(secret)+ "/" +
                        bookId;
            }

            // The start page is chosen in this order: storeUrl's login path; then the login URL
            // plus redirectTo and redirectType; then the login URL when the store link contains
            // one of the listed markers; otherwise the bare store link with no login.
            if (storeUrl!=null){
                String loginUrl =storeUrl +"/loginapi/mobile/" +
                        userName + "/" +
                        timeStamp + "/" +
                        AppUtils.md5(secret);
                webView.loadUrl(loginUrl);
            }else   if (redirectTo!=null && redirectType!=null) {
                Log.d("BooklistFragmentStore", "loadurl");
                webView.loadUrl(url + "/"+redirectTo+"/"+redirectType);
            }else{
                if (getString(StringIds.store_link).contains("mainstore")) {
                    Log.d("BooklistFragment", "setupWebview");

                    webView.loadUrl(url);
                } else if (getString(StringIds.store_link).contains("alpha")) {

                    webView.loadUrl(url);
                } else if (getString(StringIds.store_link).contains("delta")) {
                    webView.loadUrl(url);
                } else if (getString(StringIds.store_link).contains("epsilon")) {
                    webView.loadUrl(url );
                } else if (getString(StringIds.store_link).contains("zeta.example")) {
                    webView.loadUrl(url );
                } else {
                    webView.loadUrl(getString(StringIds.store_link));
                }
            }


        } catch (UnsupportedEncodingException e) {
            // If encoding fails, nothing is loaded and the WebView stays blank.
            e.printStackTrace();
        }


    }
}
