/*
 * Drives BooklistActivity under Robolectric as the account from alice(), against StubServer. It
 * covers sign-in and screen switching, the home screen's lists, per-book actions, toolbar search,
 * and launches from a link, a notification or a push redirect. setUp runs before each test: it
 * starts the server, grants external-storage writes and registers storage, so downloads and the
 * list cache have somewhere to go. Most tests open the home through openHome or openLoadedHome.
 * Helpers such as purchased, tap, download and pick then act on the views and on the Robolectric
 * shadows of started services, activities and pop-ups.
 */
package com.bramelia.android.booklist;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Fragments.BooklistHomeFragment;
import com.bramelia.android.booklist.Fragments.BooklistStoreFragment;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.profile.ProfileFragment;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderPdfActivity;
import com.bramelia.android.util.AppUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * Issue 5: the library home after sign-in (BooklistActivity), its home screen, the actions on a
 * book, search, and opening a book from a link or a notification, against the stand-in server as
 * reader.alice (library 101-104, 104 borrowed).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so a test that changes this account's
     * username affects only itself.
     */
    private final Account alice = alice();

    @Before
    public void setUp() throws Exception {
        startServer();
        // Granted before any home opens, because downloads and the per-user list cache write to
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registerStorage();
    }

    /** The home that the launcher (or a link, or a notification's tap) opens for the signed-in alice. */
    private BooklistActivity openHome(Intent launch) {
        // Runs before homeAfterSplash, so the launched home finds this account already signed in.
        // Each call passes the same Account object, so a username set by the test carries into
        // every later openHome.
        keepSignedIn(alice);
        return homeAfterSplash(launch);
    }

    private BooklistActivity openLoadedHome() throws InterruptedException {
        BooklistActivity home = openHome(new Intent(app, SplashScreenActivity.class));
        // books can be non-null but empty before the server answers (cachedListShowsFirst...
        // relies on that). Waiting for all four library books (101 to 104) keeps tests from acting
        // on a half-loaded list.
        waitFor(() -> home.books != null && home.books.size() == 4);
        return home;
    }

    private static View row(RecyclerView list, String title) {
        // Maps a title to a child index through the shown titles, which assumes every item has a
        // laid-out child in adapter order. A missing title fails with the title as the message.
        int at = titles(list).indexOf(title);
        assertTrue(title, at >= 0);
        return list.getChildAt(at);
    }

    /** Taps the view with this id in the book's row. */
    private static void tap(RecyclerView list, String title, int id) {
        row(list, title).findViewById(id).performClick();
    }

    /** The grid of My Library's first tab (Purchased). */
    private static RecyclerView purchased(BooklistActivity home) {
        // Callers call this again after each state change rather than keep an earlier grid. The
        // grid is found from the root view because it lives in the ViewPager's page, not in the
        // fragment's own view.
        navigate(home, IdResources.navigation_mylibrary);
        idle();
        return current(home).getView().getRootView().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_recyclerview);
    }

    /** The book's download run as the system runs the service that the tap started. */
    private void download(BooklistActivity home, String id) throws InterruptedException {
        // getNextStartedService consumes the queued start, so each tap that starts a download
        // needs exactly one call here. The start is checked against the book id, then run
        // in-process.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(id, bookOf(start).getBookId());
        runDownload(start);
        // The wait ends when the stored status for this user and book reaches 2; the remove check
        // later reads it back as 0.
        waitFor(() -> BookDownloadService.getBookStatus(app, alice.username, id) == 2);
    }

    /** The items that the last pop-up menu shows. */
    private ArrayList<Integer> shownItems() {
        // Idles first so that the pop-up opened by the preceding click is showing before its items
        // are read.
        idle();
        return popupItemIds();
    }

    private void pick(int item) {
        // Clicks by position among the shown items, so one item id works whatever items come
        // before it in a menu that changes with the book's state.
        int at = shownItems().indexOf(item);
        popupList().performItemClick(null, at, 0);
        idle();
    }

    private File cache(String user) {
        // The path the tests expect the loaded list to be written to: both levels are AppUtils.md5
        // hashes. For user "1001" that is md5("1001") as the folder and md5("1001_booklist.JSON")
        // as the file name.
        return new File(AppUtils.getExternalAppDir(app), AppUtils.md5(user) + File.separator + AppUtils.md5(user + "_booklist.JSON"));
    }

    // Job 1: the home shell ////////////

    @Test
    public void signInOpensTheHomeThatLoadsTheLibraryAndSwitchesScreens() throws Exception {
        // Signs in through LoginHelper on a real LoginActivity. The home is then built from the
        // intent that login started, so this test covers the hand-off instead of relying on
        // keepSignedIn.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginHelper.completeLogin(login, alice, null, null);
        BooklistActivity home = Robolectric.buildActivity(BooklistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("1001", Account.getSignedIn(app));
        assertTrue(current(home) instanceof BooklistHomeFragment);
        waitFor(() -> home.books != null && home.books.size() == 4);
        // Loading the list also writes the per-user cache file.
        assertTrue(cache("1001").isFile());

        navigate(home, IdResources.navigation_mylibrary);
        assertTrue(current(home) instanceof MyLibraryFragment);
        navigate(home, IdResources.navigation_store);
        assertTrue(current(home) instanceof BooklistStoreFragment);
        navigate(home, IdResources.navigation_profile);
        assertTrue(current(home) instanceof ProfileFragment);
        navigate(home, IdResources.navigation_home);
        assertTrue(current(home) instanceof BooklistHomeFragment);

        // Logout from the drawer header's menu asks first. Only the dialog and its message are
        // checked; the dialog is never confirmed.
        home.findViewById(com.bramelia.android.R.id.booklist_drawer_header_imagebutton).performClick();
        pick(IdResources.booklist_drawer_logout_menu_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(home.getString(StringIds.login_logout_msg), message(confirm));
    }

    @Test
    public void cachedListShowsFirstAndARefusedUpdateKeepsIt() throws Exception {
        // The server knows no user 9999: it answers "invalid".
        alice.username = "9999";
        // With no cache and a refused answer, the home still ends with an empty, non-null list and
        // writes no cache.
        BooklistActivity first = openHome(new Intent(app, SplashScreenActivity.class));
        waitFor(() -> first.books != null);
        assertEquals(0, first.books.size());
        assertFalse(cache("9999").exists());

        // Only id, title and borrowed_to are present. The asserts below show that the missing
        // author reads as "" and that the string "null" in borrowed_to reads as not shared.
        String cached = "[{\"book_id\":\"7\",\"title\":\"Kept\",\"borrowed_to\":\"null\"}]";
        AppUtils.writeString(cached, cache("9999"));
        BooklistActivity second = openHome(new Intent(app, SplashScreenActivity.class));
        // The second call to get_library_synopsis (the first came from the first home) shows the
        // refused refresh has come back before the list is checked.
        waitFor(() -> second.books != null && StubServer.calls("api.booksapp/api/get_library_synopsis") == 2);
        idle();
        assertEquals(1, second.books.size());
        Book kept = second.books.get(0);
        assertEquals("Kept", kept.getTitle());
        assertEquals("", kept.getAuthor());
        assertFalse(kept.isShared());
        // The cache file still holds exactly what was written, so the refused update left it
        // alone.
        assertEquals(cached, AppUtils.readFile(cache("9999")));
    }

    // Job 2: the home screen ////////////

    @Test
    public void homeShowsRecentBooksTheStoreRowsTheGuideOnceAndTheBeaconEntry() throws Exception {
        // Set before the home opens, ahead of the beacon action used at the end of this test.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        BooklistActivity home = openLoadedHome();
        // The first home visit shows a one-time guide pop-up, whose text starts with the
        // recent-books guide title.
        TextView guide = (TextView) latestPopup().getContentView();
        assertTrue(guide.getText().toString().startsWith(home.getString(StringIds.booklist_home_recent_guide_title)));
        View view = current(home).getView();
        RecyclerView recommended = view.findViewById(IdResources.booklist_home_fragment_recyclerView_recommended);
        RecyclerView editors = view.findViewById(IdResources.booklist_home_fragment_recyclerView_editors);
        // Both store rows fill asynchronously, hence the wait for two recommended and three
        // editors' children.
        waitFor(() -> recommended.getChildCount() == 2 && editors.getChildCount() == 3);
        assertEquals(Arrays.asList("The Lighthouse Cat", "Counting Boats"), titles(recommended));
        // Nothing has been read yet, so the empty-recent placeholder is visible.
        assertEquals(View.VISIBLE, view.findViewById(IdResources.booklist_home_fragment_layout_emptyRecent).getVisibility());

        // Tapping a recommended book switches to the store screen instead of starting a download.
        tap(recommended, "Counting Boats", IdResources.booklist_item_container);
        assertTrue(current(home) instanceof BooklistStoreFragment);

        // A book read from My Library is the first recent book when the home comes back.
        tap(purchased(home), "Counting Boats", IdResources.booklist_item_container);
        // The first tap on a book not yet downloaded starts its download. The second tap, once the
        // status is 2, opens the book, which makes it the first recent book.
        download(home, "103");
        tap(purchased(home), "Counting Boats", IdResources.booklist_item_container);
        // Kept so the later check can show that returning home brings up no second guide.
        PopupWindow lastShown = latestPopup();
        navigate(home, IdResources.navigation_home);
        view = current(home).getView();
        RecyclerView recent = view.findViewById(IdResources.booklist_home_fragment_recyvlerView_recent);
        assertEquals(Arrays.asList("Counting Boats"), titles(recent));
        assertEquals(View.GONE, view.findViewById(IdResources.booklist_home_fragment_layout_emptyRecent).getVisibility());
        // No second guide.
        assertEquals(lastShown, latestPopup());

        toolbarAction(home, IdResources.booklist_home_menu_beacon);
        Intent zone = shadowOf(home).getNextStartedActivity();
        // Earlier taps in this test started other activities, such as the reader, so started
        // intents are drained until the BeaconActivity one. If none is found the loop ends on null
        // and the next assert fails.
        while (zone != null && !BeaconActivity.class.getName().equals(zone.getComponent().getClassName())) {
            zone = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(zone);
        // The beacon screen receives the signed-in account in its intent.
        assertEquals("1001", accountOf(zone).username);
    }

    // Job 3: act on a book ////////////

    @Test
    public void coverTapGetsOrReadsTheBookAndItsOptionsFollowItsState() throws Exception {
        BooklistActivity home = openLoadedHome();
        RecyclerView grid = purchased(home);
        View cat = row(grid, "The Lighthouse Cat");
        // The status icon is hidden before the download and shown once the status reaches 2.
        assertEquals(View.GONE, cat.findViewById(IdResources.booklist_item_imageView_status).getVisibility());
        cat.findViewById(IdResources.booklist_item_container).performClick();
        download(home, "101");
        // Fetched again after the download so the grid shows the new status.
        grid = purchased(home);
        assertEquals(View.VISIBLE, row(grid, "The Lighthouse Cat").findViewById(IdResources.booklist_item_imageView_status).getVisibility());

        tap(grid, "The Lighthouse Cat", IdResources.booklist_item_container);
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("101", bookOf(reader).getBookId());
        // The reader receives the account as Gson JSON under TAG_USER. Passing true as the default
        // of getBooleanExtra means a missing TAG_LOCKDOWN extra would fail the check.
        assertEquals("1001", new Gson().fromJson(reader.getStringExtra("TAG_USER"), Account.class).username);
        assertFalse(reader.getBooleanExtra("TAG_LOCKDOWN", true));

        tap(grid, "The Lighthouse Cat", IdResources.booklist_item_imageView_options);
        // For a downloaded book that may be shared, the menu lists about, review, share,
        // peer-to-peer send and remove, in that order.
        assertEquals(Arrays.asList(IdResources.booklist_item_menu_about, IdResources.booklist_item_menu_review,
                IdResources.booklist_item_menu_share, IdResources.booklist_item_menu_p2p_send, IdResources.booklist_item_menu_remove), shownItems());
        pick(IdResources.booklist_item_menu_about);
        assertEquals(BookIistInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tap(grid, "The Lighthouse Cat", IdResources.booklist_item_imageView_options);
        // Remove asks first. After the yes, the stored status drops back to 0 and the row's status
        // icon is hidden again.
        pick(IdResources.booklist_item_menu_remove);
        confirmDialog();
        idle();
        assertEquals(0, BookDownloadService.getBookStatus(app, "1001", "101"));
        assertEquals(View.GONE, row(purchased(home), "The Lighthouse Cat").findViewById(IdResources.booklist_item_imageView_status).getVisibility());

        // Not on the device, and not to be shared: no remove, no sending or receiving.
        tap(purchased(home), "Rain Over the Fields", IdResources.booklist_item_imageView_options);
        assertEquals(Arrays.asList(IdResources.booklist_item_menu_about, IdResources.booklist_item_menu_review,
                IdResources.booklist_item_menu_share), shownItems());
    }

    // Job 4: search ////////////

    @Test
    public void toolbarSearchListsOwnBooksByTitleOrAuthorAndOffersTheStore() throws Exception {
        BooklistActivity home = openLoadedHome();
        Toolbar toolbar = home.findViewById(IdResources.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(IdResources.booklist_home_menu_search).getActionView();
        // Matching ignores case: upper-case "MIRA" still finds the book by its author. The store
        // entry always comes last, so one match gives a count of 2.
        search.setQuery("MIRA", false);
        // The Lighthouse Cat by Mira Hollis, then "Search Store...".
        assertEquals(2, search.getSuggestionsAdapter().getCount());
        search.setQuery("boats", false);
        // A title match works the same way: "boats" finds Counting Boats, plus the store entry.
        assertEquals(2, search.getSuggestionsAdapter().getCount());
        // A tap on a match gets the book; a submitted query searches the store.
        View match = search.getSuggestionsAdapter().getView(0, null, new android.widget.FrameLayout(home));
        match.findViewById(IdResources.search_item_layout_root).performClick();
        assertEquals("103", bookOf(shadowOf(app).getNextStartedService()).getBookId());
        // Submitting, with true, goes past the suggestions and switches to the store screen.
        search.setQuery("kites", true);
        assertTrue(current(home) instanceof BooklistStoreFragment);
    }

    // Job 5: a link, a notification's tap ////////////

    @Test
    public void linkOpensItsBookOnceLoadedAndTheReadyNotificationsTapReadsIt() throws Exception {
        // The link's last path segment is a book id. Once the library has loaded, the home acts on
        // book 102, and since 102 is not on the device, that means a download.
        BooklistActivity home = openHome(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mainstore.ebookhub.example/102")));
        download(home, "102");

        // Waits for notification 102 to carry the ready text, not merely to exist, so an earlier
        // text under the same id does not end the wait.
        waitFor(() -> notification(102) != null && app.getString(StringIds.booklist_download_ready).equals(
                String.valueOf(notification(102).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification ready = notification(102);
        // The notification's content intent is replayed as the launch intent of a new home.
        BooklistActivity tapped = openHome(shadowOf(ready.contentIntent).getSavedIntent());
        // For a downloaded PDF book, that launch starts ReaderPdfActivity straight away.
        // Afterwards the home's own intent no longer holds TAG_BOOK.
        Intent reader = shadowOf(tapped).getNextStartedActivity();
        assertEquals(ReaderPdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("102", bookOf(reader).getBookId());
        assertNull(tapped.getIntent().getStringExtra("TAG_BOOK"));

        // A push message's redirect: the store page it names, signed in.
        BooklistActivity redirected = openHome(new Intent(app, SplashScreenActivity.class)
                .putExtra("redirect_type", "category").putExtra("redirect_to", "science"));
        // The redirect extras become a store address holding the user id, a number, a 32-digit hex
        // value, then redirect_to and redirect_type, in that order. The regex checks that shape
        // only, not the exact number or hex value.
        WebView page = current(redirected).getView().findViewById(IdResources.booklist_store_fragment_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
                .matches("https://mainstore\\.ebookhub\\.example/loginapi/mobile/1001/\\d+/[0-9a-f]{32}/science/category"));
    }
}
