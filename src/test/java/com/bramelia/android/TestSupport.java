/*
 * Gives the tests a shared set of stateless static helpers over Robolectric. They drive the main
 * looper and poll until a condition holds, prepare the stub server, the storage and a host
 * activity, and build alice's account and keep her signed in. They also sign in and download
 * through the app's own classes, and read screens, fragments, dialogs, pop-ups and notifications.
 * Values pass between the app and the test as Gson JSON in intent extras: accounts under
 * LoginHelper.ACCOUNT_EXTRA and books under "TAG_BOOK". signIn and download start background work
 * and then poll with waitForTicking until its result arrives.
 */
package com.bramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.loginhelper.LoginHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/** Helpers and fixtures the test classes share: the main looper and waits, the stand-in server, alice, downloads, screens, dialogs. */
public final class TestSupport {
    /** The login key the stand-in server issued to reader.alice. */
    public static final String ALICE_LOGIN_KEY = "34dededba3825943337c64994004a5bd";

    /**
     * Private, so the class is never instantiated.
     */
    private TestSupport() {
    }

    // The main looper and waits

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only tasks that are already due; tasks posted with a delay wait until the clock
        // moves, which is what idleFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on this many ms, running what falls due. */
    public static void idleFor(long ms) {
        // For example, idleFor(50) runs a task posted 30 ms ahead but not one posted 80 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper and sleeps 50 ms, up to 200 times, until done; then asserts done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At worst this is 200 rounds of 50 ms, about ten seconds of real time.
        waitFor(200, 50, done);
    }

    /** Idles the main looper and sleeps ms, up to this many rounds, until done; then asserts done. */
    public static void waitFor(int rounds, long ms, BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each round, so a condition that already holds costs no
        // idle and no sleep. The real sleep gives background threads, such as server calls, time
        // to finish and post back to the main looper.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(ms);
        }
        // Testing once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** As waitFor, but each round moves the main looper's clock on 50 ms, so that delayed tasks run too. */
    public static void waitForTicking(Callable<Boolean> done) throws Exception {
        // The Callable lets the condition throw checked exceptions; the 200 rounds move the looper
        // clock by up to 10 000 ms on top of the real sleeping.
        for (int i = 0; i < 200 && !done.call(); i++) {
            idleFor(50);
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    // The stand-in server, the user, downloads

    /** Starts the stand-in server (once) and resets it to its data. */
    public static void startServer() throws Exception {
        StubServer.start();
        // Resetting after every start keeps changes one test makes on the server from reaching the
        // next test.
        StubServer.reset();
    }

    /** Room on the external storage, which a download checks for. */
    public static void registerStorage() {
        // The three counts are total, free and available blocks, all equal, so the whole volume
        // reads as free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** The server started afresh, room for downloads, and a plain activity to tap books and start screens from. */
    public static Activity startHost() throws Exception {
        startServer();
        registerStorage();
        // A bare AppCompatActivity with no app screen behind it, so nothing it starts on its own
        // gets in the way.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** reader.alice (user 1001) with her keys; token, login key and full name as given (each may be null). */
    public static Account alice(String token, String loginKey, String fullName) {
        // Fields the caller does not give are passed as null; the positional order must match
        // Account's constructor.
        return new Account("1001", token, "reader.alice", null, null, "WDFzRnloZGp6cWNIVjMxYlhTd2dQUT09", loginKey, fullName, null, null);
    }

    /** reader.alice, "Alice Tan", with the login key the server issued her. */
    public static Account alice() {
        return alice(null, ALICE_LOGIN_KEY, "Alice Tan");
    }

    /** Keeps the account on the device, signed in, as an earlier sign-in leaves it. */
    public static void keepSignedIn(Account account) {
        Application app = RuntimeEnvironment.getApplication();
        // The account is stored before it is marked signed in by its username.
        account.save(app);
        Account.setSignedIn(app, account.username);
    }

    /** Signs the user in with a password through LoginHelper against the server (device "device-" + user). */
    public static Account signIn(Activity host, String user, String password) throws Exception {
        // A one-element array holds the result because the anonymous listener can only capture
        // effectively final locals.
        Account[] signedIn = new Account[1];
        LoginHelper.loginWithPassword(host, new LoginHelper.LoginListener() {
            public void onSuccess(Account account) { signedIn[0] = account; }
            // Errors are dropped, so a failed sign-in shows up as waitForTicking's assertion
            // failing after its 200 rounds.
            public void onError(int type, String msg) { }
            public void showLoading() { }
            public void hideLoading() { }
        }, user, password, "device-" + user);
        // The ticking wait is used so that delayed main-looper posts on the way to onSuccess also
        // run.
        waitForTicking(() -> signedIn[0] != null);
        return signedIn[0];
    }

    /** The book downloaded the way a cover tap does it (waits, ticking, for status 2). */
    public static Book download(Activity host, Account account, Book book) throws Exception {
        new BookActionHandler(host, account, null).openBook(book, null);
        // The tap only starts the service and Robolectric does not run it, so it is run here from
        // the intent the host recorded.
        runDownload(shadowOf(host).getNextStartedService());
        // Polls the status kept for this user and book id until it reads 2.
        waitForTicking(() -> BookDownloadService.getBookStatus(host, account.username, book.getBookId()) == 2);
        return book;
    }

    /** Runs the download service a tap started, as the system runs it. */
    public static ServiceController<BookDownloadService> runDownload(Intent start) {
        // Checking the target first turns a wrong or missing intent into a clear assertion
        // failure.
        assertEquals(BookDownloadService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        return Robolectric.buildService(BookDownloadService.class, start).create().startCommand(0, 1);
    }

    /** The book an intent hands on as "TAG_BOOK". */
    public static Book bookOf(Intent intent) {
        // Books travel as JSON; Gson returns null when the extra is absent.
        return new Gson().fromJson(intent.getStringExtra("TAG_BOOK"), Book.class);
    }

    // Screens

    /** The intent the launcher starts the app with. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the package manager's launcher entry for the app's own package, so it carries
        // the action and category the manifest declares.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The activity the splash screen starts for this intent. */
    public static Intent afterSplash(Intent intent) {
        // Returns the intent the splash screen started during setup, or null when it started none.
        return shadowOf(Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get()).getNextStartedActivity();
    }

    /** The home the splash screen opens for this intent (for a signed-in user). */
    public static BooklistActivity homeAfterSplash(Intent intent) {
        // Assumes the splash screen goes on to the book list; the intent's target is not checked
        // here.
        return Robolectric.buildActivity(BooklistActivity.class, afterSplash(intent)).setup().get();
    }

    /** The intent with the account, as LoginHelper hands it on. */
    public static Intent withAccount(Intent intent, Account account) {
        // putExtra returns the same intent, so the caller's own intent now carries the account.
        return intent.putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(account));
    }

    /** The account an intent hands on. */
    public static Account accountOf(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra(LoginHelper.ACCOUNT_EXTRA), Account.class);
    }

    /** The fragment the home shows, once the main looper is idle. */
    public static Fragment current(FragmentActivity home) {
        // Idling first lets pending fragment transactions commit before the lookup by tag.
        idle();
        return home.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    /** The activity's first fragment of this type, or null. */
    public static <T> T findFragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first match in the fragment manager's order, and a subclass of the type
            // also matches.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Selects the item of the bottom navigation. */
    public static void navigate(Activity home, int item) {
        ((BottomNavigationView) home.findViewById(IdResources.bottom_navigation)).setSelectedItemId(item);
    }

    /** Performs the item of the toolbar's menu. */
    public static void toolbarAction(Activity activity, int item) {
        ((Toolbar) activity.findViewById(IdResources.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** Moves the seek bar as a finger does, ending the drag there. */
    public static void seekTo(SeekBar bar, int progress) {
        // setProgress reports the change as not coming from the user; calling onStopTrackingTouch
        // on the listener the shadow captured then ends the drag. onStartTrackingTouch is never
        // called.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Whether the activity shows its system bars. */
    public static boolean barsShown(Activity activity) {
        // For example, flags with SYSTEM_UI_FLAG_FULLSCREEN set give a nonzero AND and so false;
        // all other flags are ignored.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

    /** The text of the TextView with this id, or null where there is none. */
    public static String text(Activity activity, int id) {
        // The lookup is typed, so the id must name a TextView or nothing.
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The text of the TextView with this id below the parent, or null where there is none. */
    public static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The titles of the rows a book list shows. */
    public static ArrayList<String> titles(RecyclerView list) {
        ArrayList<String> out = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are read, not every adapter item; a
        // row without the title view adds null.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), IdResources.booklist_item_textView_title));
        }
        return out;
    }

    /** The first view of the tree, the root first, that matches; or null. */
    public static View find(View root, Predicate<View> match) {
        // Searches depth-first, parent before children, and stops at the first match.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The notification shown with this id, or null. */
    public static Notification notification(int id) {
        Context context = RuntimeEnvironment.getApplication();
        // Looks the notification up by id with no tag.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    // Dialogs and pop-ups

    /** Clicks the positive button of the latest alert dialog. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog's message, or null where it has none. */
    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Reads the standard android.R.id.message view, so a dialog without it gives null.
        return message == null ? null : message.getText().toString();
    }

    /** The message of the latest dialog while it shows, else null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and later dismissed counts as no dialog.
        return dialog == null || !dialog.isShowing() ? null : message(dialog);
    }

    /** The latest pop-up window shown. */
    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The list of the latest pop-up window (a pop-up menu's items). */
    public static ListView popupList() {
        // Works only while the latest pop-up's content is a ListView, as a pop-up menu's is.
        return (ListView) latestPopup().getContentView();
    }

    /** The ids of the items the latest pop-up menu shows. */
    public static ArrayList<Integer> popupItemIds() {
        ListView menu = popupList();
        ArrayList<Integer> ids = new ArrayList<>();
        // Each adapter item is cast to MenuItem, and the ids come back in list order.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        return ids;
    }
}
