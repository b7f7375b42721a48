/*
 * Robolectric tests that open the home activity's store, book fair and e-library screens and judge
 * each screen by the URL its WebView last loaded. They also call the WebViewClient or
 * WebChromeClient the screen installed, to play a followed link or an opened or closed window.
 * Helpers build a signed-in home, find the screen's WebView, replay a link through
 * shouldOverrideUrlLoading, and rebuild a screen from its saved state. assertSigned checks the
 * timed login URL with a regex and an MD5 check. Every test starts the stub server first, and some
 * count its calls to the library-list path to prove that a screen fetched the list again.
 */
package com.bramelia.android.booklist;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bramelia.android.IdResources;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Activties.ElibActivity;
import com.bramelia.android.booklist.Fragments.BookFairFragment;
import com.bramelia.android.booklist.Fragments.BooklistStoreFragment;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Fragments.NestedWebView;
import com.bramelia.android.booklist.Fragments.PaymentDialogFragment;
import com.bramelia.android.login.Activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Issue 8: the web store, its payment pop-up, the book fair site and the e-library portal. The
 * WebView loads nothing here: each screen is judged by the URL it loads, and the page's part (a
 * link followed, a window opened or closed) is played through the clients the screen set.
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoreTest {

    /**
     * Path whose call count on StubServer shows a library-list fetch; tests compare the count
     * before and after a step instead of expecting a fixed number, since the home may already have
     * fetched it.
     */
    private static final String LIBRARY_LIST = "api.booksapp/api/get_library_synopsis";

    /**
     * Account shared by most tests; the checks below expect its user part in signed URLs to be
     * "1001" and its signing secret to be "token1001".
     */
    private final Account alice = alice("token1001", ALICE_LOGIN_KEY, "Alice Tan");

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, since the screens reach the server as soon as they
        // are set up.
        startServer();
    }

    /**
     * Runs the activity through setup with the account packed into the intent by withAccount, then
     * idles so a screen is in place before the test reads current(home).
     */
    private static BooklistActivity home(Account account, Intent extras) {
        BooklistActivity home = Robolectric.buildActivity(BooklistActivity.class, withAccount(extras, account)).setup().get();
        idle();
        return home;
    }

    /**
     * The store, book fair and portal screens all put their WebView under this one id, so one
     * lookup serves every screen.
     */
    private static WebView page(Fragment screen) {
        return screen.getView().findViewById(IdResources.booklist_store_fragment_webview);
    }

    private static String loadedUrl(Fragment screen) {
        // No page is really fetched, so the last loadUrl argument the shadow recorded is all a
        // screen shows of what it opened.
        return shadowOf(page(screen)).getLastLoadedUrl();
    }

    /** The screen made again as the system makes it after a restart: by its class, with the state the old one saved. */
    private static Fragment restored(BooklistActivity home, Fragment screen) {
        // Follows the system's restore path: the factory makes the screen from its class name
        // alone, with no constructor arguments, so anything the screen needs to rebuild its URL
        // must come back through saved state or arguments.
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment again = fm.getFragmentFactory().instantiate(home.getClassLoader(), screen.getClass().getName());
        // The saved state has to be set before the new fragment is added; setInitialSavedState
        // refuses a fragment that is already added.
        again.setInitialSavedState(fm.saveFragmentInstanceState(screen));
        home.showFragment(again);
        return current(home);
    }

    /** The page follows a link. */
    @SuppressWarnings("deprecation")
    private static boolean follow(WebView page, String url) {
        // Calling the screen's own client plays the page following a link: true means the screen
        // took the link itself, false lets the WebView load it. The String overload is deprecated,
        // hence the suppression.
        WebViewClient client = shadowOf(page).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(page, url);
        idle();
        return handled;
    }

    private static String md5(String text) throws Exception {
        // Hashes the UTF-8 bytes and prints the positive BigInteger as 32 lowercase hex digits;
        // %032x keeps leading zeros, so a digest starting with byte 0x0a yields "0a…" rather than
        // "a…".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** Checks the signed login path "<base>/loginapi/<path>/<user>/<ts>/<md5(ts + secret)><rest>", ts 1000 s ahead. */
    private static void assertSigned(String url, String base, String path, String user, String secret, String rest) throws Exception {
        // Base, path, user and rest are quoted so their dots and slashes match literally; group 1
        // takes the decimal timestamp, group 2 the 32 hex digits, and matches() needs the whole
        // URL to fit, so trailing extra text fails.
        Matcher m = Pattern.compile(Pattern.quote(base + "/loginapi/" + path + "/" + user + "/") + "(\\d+)/([0-9a-f]{32})" + Pattern.quote(rest)).matcher(url);
        assertTrue(url, m.matches());
        // Expects now in seconds plus 1000, with 5 seconds of slack for the time between building
        // the URL and this check; at now = 5000 s, values from 5995 to 6005 pass.
        assertEquals(System.currentTimeMillis() / 1000 + 1000, Long.parseLong(m.group(1)), 5);
        // The signature is the MD5 of the timestamp digits followed directly by the secret, with
        // no separator.
        assertEquals(md5(m.group(1) + secret), m.group(2));
    }

    @Test
    public void storeTabLoadsTheStoreAndItsUrlHooksLogOutAndShowMyLibrary() throws Exception {
        BooklistActivity home = home(alice, new Intent());
        navigate(home, IdResources.navigation_store);
        Fragment store = current(home);
        assertTrue(store instanceof BooklistStoreFragment);
        String link = home.getString(StringIds.store_link);
        assertSigned(loadedUrl(store), link, "mobile", "1001", "token1001", "");
        toolbarAction(home, IdResources.booklist_store_menu_refresh);
        // One press of the refresh item must reload the page exactly once.
        assertEquals(1, shadowOf(page(store)).getReloadInvocations());
        // A plain book link returns false, so the WebView loads it itself.
        assertFalse(follow(page(store), link + "/book/101"));

        // The logout URL is taken by the screen (true) and asks for confirmation first; only after
        // the dialog is confirmed is the account cleared and the login activity started.
        assertTrue(follow(page(store), link + "/home/logout?ret_url=" + link));
        assertEquals(home.getString(StringIds.login_logout_msg), message(ShadowDialog.getLatestDialog()));
        confirmDialog();
        idle();
        assertNull(Account.getSignedIn(home));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Waits for the home's first library-list fetch so the count read next is a steady base;
        // each later wait only needs the count to rise above it.
        waitFor(() -> StubServer.calls(LIBRARY_LIST) > 0);
        int loads = StubServer.calls(LIBRARY_LIST);
        // Following the library link swaps the screen for MyLibraryFragment, which fetches the
        // list again.
        assertTrue(follow(page(store), link + "/myaccount/library"));
        assertTrue(current(home) instanceof MyLibraryFragment);
        waitFor(() -> StubServer.calls(LIBRARY_LIST) > loads);

        // The store is opened again because the previous link left the library on screen, and the
        // checkout link must be followed from a store page.
        home.openStore();
        int again = StubServer.calls(LIBRARY_LIST);
        // A successful-subscription checkout URL also lands on the library and fetches the list
        // again.
        assertTrue(follow(page(current(home)), link + "/checkout/done?subscription=success"));
        assertTrue(current(home) instanceof MyLibraryFragment);
        waitFor(() -> StubServer.calls(LIBRARY_LIST) > again);
    }

    @Test
    public void searchAndBookPagesAndAPushRedirectLoadTheSignedStore() throws Exception {
        BooklistActivity home = home(alice, new Intent());
        String link = home.getString(StringIds.store_link);
        home.searchStore("kites");
        // Search uses the "msearch" path with the query appended as "/kites".
        assertSigned(loadedUrl(current(home)), link, "msearch", "1001", "token1001", "/kites");
        home.showHome();
        current(home);
        // A book page uses the "mobile" path with the book id appended, "/101".
        home.openStoreBook("101");
        assertSigned(loadedUrl(current(home)), link, "mobile", "1001", "token1001", "/101");

        // The extras redirect_type and redirect_to make the new home open the store at
        // "/<redirect_to>/<redirect_type>", here "/science/category".
        BooklistActivity redirected = home(alice, new Intent().putExtra("redirect_type", "category").putExtra("redirect_to", "science"));
        assertSigned(loadedUrl(current(redirected)), link, "mobile", "1001", "token1001", "/science/category");
    }

    @Test
    public void windowTheStoreOpensShowsAsPaymentPopUpThatClosesWithTheWindow() {
        BooklistActivity home = home(alice, new Intent());
        home.openStore();
        WebView store = page(current(home));
        // The transport is wrapped in a Message aimed at the main looper; the screen is expected
        // to put its new WebView into the transport, which the test reads back.
        WebView.WebViewTransport transport = store.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // True means the screen accepted the new window; it shows a PaymentDialogFragment whose
        // WebView must be the one handed back in the transport.
        assertTrue(shadowOf(store).getWebChromeClient().onCreateWindow(store, false, true, created));
        idle();
        PaymentDialogFragment payment = findFragment(home, PaymentDialogFragment.class);
        WebView window = payment.getView().findViewById(IdResources.booklist_fragment_payment_webview);
        assertEquals(window, transport.getWebView());
        assertTrue(payment.getDialog().isShowing());

        // Closing the window from its own page must remove the dialog and leave "window.close();"
        // as the last script run in that WebView.
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        idle();
        assertFalse(payment.isAdded());
        assertEquals("window.close();", shadowOf(window).getLastEvaluatedJavascript());
    }

    @Test
    public void bookFairLoadsItsSiteForTheUserDialsTelLinksAndLogsOutAtOnce() {
        BooklistActivity home = home(alice, new Intent());
        // The fair screen gets the username in its constructor; its URL is the fair link with the
        // username appended, with no separator.
        home.showFragment(new BookFairFragment(alice.username));
        Fragment fair = current(home);
        assertEquals(home.getString(StringIds.book_fair_link) + "1001", loadedUrl(fair));
        assertEquals(home.getString(StringIds.booklist_drawer_book_fair), ((Toolbar) home.findViewById(IdResources.toolbar)).getTitle());

        // tel: links are taken by the screen and turned into an ACTION_DIAL intent with the same
        // URI, which opens the dialer without placing the call.
        assertTrue(follow(page(fair), "tel:0312345678"));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        String link = home.getString(StringIds.store_link);
        // The library link works from the fair as from the store.
        assertTrue(follow(page(fair), link + "/myaccount/library"));
        assertTrue(current(home) instanceof MyLibraryFragment);
        // A new fair screen is shown because the library link replaced the previous one.
        home.showFragment(new BookFairFragment(alice.username));
        // Unlike the store, the fair logs out at once: there is no dialog to confirm before the
        // account is gone and the login activity starts.
        assertTrue(follow(page(current(home)), link + "/home/logout?ret_url=" + link));
        assertNull(Account.getSignedIn(home));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void libraryListWithThePortalMarkerOpensTheSignedPortalWithRefreshAndBack() throws Exception {
        // Positional constructor: "1004" is the user, loginKey and school carry the portal's user
        // part and signing secret, and the two long strings are passed as they stand.
        Account dina = new Account("1004", null, "school.dina", null, null, "NnZnczdNWGtWdmhtdHo4ZFU3M09HUT09",
                "ca4296217d6a9ae8364b2276728ee75e", "Dina Yusof", null, null);
        BooklistActivity home = home(dina, new Intent());
        // The library list the server returns for this account makes the home start ElibActivity
        // and finish itself; waitFor polls until the finish.
        waitFor(home::isFinishing);
        Intent portal = shadowOf(home).getNextStartedActivity();
        assertEquals(ElibActivity.class.getName(), portal.getComponent().getClassName());

        // The intent the home started is replayed into a real ElibActivity so its page can be
        // inspected.
        ElibActivity elib = Robolectric.buildActivity(ElibActivity.class, portal).setup().get();
        WebView page = elib.findViewById(IdResources.booklist_store_fragment_webview);
        // The portal URL is signed like the store's, with loginKey as the user and school as the
        // secret.
        assertSigned(shadowOf(page).getLastLoadedUrl(), "https://elib.portal.example", "mobile", dina.loginKey, dina.school, "");
        Toolbar toolbar = elib.findViewById(IdResources.toolbar);
        assertEquals(elib.getString(StringIds.booklist_free_ebook_zone), toolbar.getTitle());
        toolbar.getMenu().performIdentifierAction(IdResources.booklist_store_menu_refresh, 0);
        // The shadow is told the page has history before Back is pressed, so goBack is expected
        // exactly once.
        shadowOf(page).setCanGoBack(true);
        toolbar.getMenu().performIdentifierAction(IdResources.booklist_store_menu_back, 0);
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void storeSearchIsMadeAgainWithItsPageAfterARestart() throws Exception {
        BooklistActivity home = home(alice, new Intent());
        home.searchStore("kites");
        Fragment again = restored(home, current(home));
        // The rebuilt search screen must load the same signed search URL, query included, from
        // saved state alone.
        assertSigned(loadedUrl(again), home.getString(StringIds.store_link), "msearch", "1001", "token1001", "/kites");
    }

    @Test
    public void bookFairIsMadeAgainWithItsPageAfterARestart() {
        BooklistActivity home = home(alice, new Intent());
        home.showFragment(new BookFairFragment(alice.username));
        // The rebuilt fair must bring its username back from saved state to load the same URL.
        assertEquals(home.getString(StringIds.book_fair_link) + "1001", loadedUrl(restored(home, current(home))));
    }

    @Test
    public void paymentPopUpShownAtARestartClosesWithoutItsWindow() {
        // The controller is kept so recreate can run a full destroy and restore of the activity.
        ActivityController<BooklistActivity> controller = Robolectric.buildActivity(BooklistActivity.class, withAccount(new Intent(), alice)).setup();
        controller.get().openStore();
        WebView store = page(current(controller.get()));
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, store.new WebViewTransport());
        shadowOf(store).getWebChromeClient().onCreateWindow(store, false, true, created);
        idle();
        // After the restart the restored payment dialog has no window to show, and the test
        // expects no payment fragment to be left.
        controller.recreate();
        idle();
        assertNull(findFragment(controller.get(), PaymentDialogFragment.class));
    }

    @Test
    public void storePageHandsTheScreenAroundEachStepOfADragOnce() {
        // One-element array so the anonymous class below can add to it.
        int[] scrolled = new int[1];
        // Parent that accepts every nested scroll and sums the unconsumed vertical distance the
        // page hands up.
        FrameLayout around = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolled[0] += dyUnconsumed;
            }
        };
        NestedWebView page = new NestedWebView(RuntimeEnvironment.getApplication());
        around.addView(page);
        // A finger down at y = 500, then moves to 490 and 480: each 10-pixel step upward is handed
        // up once, for 20 in all; 40 would mean each step was passed up twice.
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 490, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 480, 0));
        assertEquals(20, scrolled[0]);
    }

    @Test
    public void windowThePortalOpensIsGivenAPage() {
        // The portal host arrives in the "elibUrlFromBeacon" extra instead of coming from a
        // library list.
        Intent portal = withAccount(new Intent(RuntimeEnvironment.getApplication(), ElibActivity.class), alice)
                .putExtra("elibUrlFromBeacon", "elib.portal.example");
        ElibActivity elib = Robolectric.buildActivity(ElibActivity.class, portal).setup().get();
        WebView page = elib.findViewById(IdResources.booklist_store_fragment_webview);
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The portal's chrome client must also accept a new window and put a WebView into the
        // transport.
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        idle();
        assertNotNull(transport.getWebView());
    }
}
