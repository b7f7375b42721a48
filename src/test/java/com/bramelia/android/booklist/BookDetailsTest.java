/*
 * Drives a book's details page, its review list and review form, and the book download service the
 * way taps do, then checks screens, notifications, broadcasts and files against the StubServer.
 * setUp gives each test a fresh host activity and account. Helpers build Book objects from the
 * library list the server returns, launch whatever activity or service the last action started,
 * and poll with waitFor because server calls finish on other threads. Several tests hold the
 * StubServer class monitor, so the server cannot answer until the checks inside the block are
 * done. This pins a download in its in-progress state.
 */
package com.bramelia.android.booklist;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.StatFs;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.StringIds;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.ReviewActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.util.HttpPostTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * Issue 7: a book's details page, its reviews, writing a review, and the book's download, against
 * the stand-in server as the signed-in reader alice (library 101-104).
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {

    /**
     * Only broadcasts with exactly this action are counted by broadcasts(); all others the app
     * sends are ignored.
     */
    private static final String DOWNLOAD_BROADCAST = "com.bramelia.android.Book_Download_Service";

    /**
     * Every handler, Book and status lookup is bound to this activity, and shadowOf(host) yields
     * the activities and services those handlers started.
     */
    private Activity host;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        host = startHost();
        // Its username feeds both the library request and every status lookup, so all tests see
        // the same library.
        alice = alice(null, ALICE_LOGIN_KEY, null);
    }

    /** The book as the library list gives it; a book outside the list as the app would hold it. */
    private Book book(String id) throws Exception {
        // Fetches the account's whole library synopsis from the server and scans it by book_id.
        // The returned Book carries the server's own fields, such as title, author and type.
        JSONArray list = new JSONArray(HttpPostTask.sendPost("https://api.booksapp.example/index.php/api/get_library_synopsis",
                "api_signature=abcdefghijklmnopqrstuvwxyz0123456789&user_id=" + alice.username, null).body);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("book_id").equals(id)) return new Book(host, alice, list.getJSONObject(i));
        }
        // Fallback for an id the library lacks: a minimal record with id, title "T" plus the id,
        // and epub type. For example, "999" becomes a book titled "T999" that the server then
        // refuses.
        return new Book(host, alice, new JSONObject().put("book_id", id).put("title", "T" + id).put("epub_type", "epub"));
    }

    private BookActionHandler handler() {
        // A fresh handler per call with no third argument; tests that must tap the same book twice
        // through one handler keep it in a local.
        return new BookActionHandler(host, alice, null);
    }

    /** The book downloaded the way a cover tap does it. */
    private Book downloaded(String id) throws Exception {
        Book book = book(id);
        // On a book not yet downloaded, openBook starts the download service instead of the
        // reader; runDownload then runs that service.
        handler().openBook(book, null);
        runDownload();
        // Status 2 is the value reached once the file is on disk and ready, as the download tests
        // confirm.
        waitFor(() -> status(id) == 2);
        return book;
    }

    /** The service the tap started, run as the system runs it. */
    private ServiceController<BookDownloadService> runDownload() {
        // getNextStartedService pops the intent, so a second call without a new start returns
        // null. tapDuringTheDownloadCancelsIt relies on this at its end.
        return TestSupport.runDownload(shadowOf(host).getNextStartedService());
    }

    private int status(String id) {
        // Status is kept per username and book id, so the same id under another account has its
        // own status.
        return BookDownloadService.getBookStatus(host, alice.username, id);
    }

    private static Notification notification(String id) {
        // The notification's id is the book id parsed as an int, so only numeric ids work; "999"
        // looks up notification 999.
        return TestSupport.notification(Integer.parseInt(id));
    }

    private static String notificationText(String id) {
        // String.valueOf turns a missing text into "null" rather than failing. A missing
        // notification, however, fails on its extras.
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int broadcasts() {
        int n = 0;
        // Counts every broadcast the application sent since the test started, not just those from
        // the latest action.
        for (Intent sent : shadowOf(host.getApplication()).getBroadcastIntents()) {
            if (DOWNLOAD_BROADCAST.equals(sent.getAction())) n++;
        }
        return n;
    }

    /** The book's details page, as BookActionHandler opens it. */
    private BookIistInfoActivity details(String id) throws Exception {
        // false asks for the normal page with its get-book button; the started intent is then
        // popped and launched.
        handler().showDetails(book(id), false);
        return openDetails(shadowOf(host).getNextStartedActivity());
    }

    private BookIistInfoActivity openDetails(Intent intent) {
        // Fails on the target class before building, so a wrong intent is reported as such rather
        // than opening another screen.
        assertEquals(BookIistInfoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookIistInfoActivity.class, intent).setup().get();
    }

    /** Title and bold-or-not of each review row shown. */
    private static ArrayList<String> reviews(Activity screen) {
        // The list lays out no rows until measured and laid out. The width is exactly 800 and the
        // height is unspecified, so every row is placed and getChildCount covers the whole list.
        RecyclerView list = screen.findViewById(IdResources.booklist_info_activity_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdResources.booklist_review_item_titleTextview);
            // A bold typeface marks the reader's own review and adds " (own)"; a null typeface
            // counts as not bold.
            out.add(title.getText() + (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0 ? " (own)" : ""));
        }
        return out;
    }

    private static int reviewCount(Activity screen) {
        RecyclerView list = screen.findViewById(IdResources.booklist_info_activity_recyclerview);
        // -1 until an adapter is set, so waiting for 0 can tell an empty list apart from one that
        // has not loaded yet.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The review form that the intent opens, once it shows its fields. */
    private static ReviewActivity reviewForm(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume, but the form shows its fields later, so the
        // caller waits for the rating bar before filling anything in.
        ReviewActivity form = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        waitFor(() -> form.findViewById(IdResources.booklist_review_ratingbar) != null);
        return form;
    }

    /** The review form filled in and sent from its toolbar. */
    private static void submit(ReviewActivity form, float rating, String title, String comment) {
        ((RatingBar) form.findViewById(IdResources.booklist_review_ratingbar)).setRating(rating);
        ((TextView) form.findViewById(IdResources.booklist_review_titleTextview)).setText(title);
        ((TextView) form.findViewById(IdResources.booklist_review_detailsTextview)).setText(comment);
        // The form's send action sits in its toolbar under the id login_newuser_submit; idle()
        // then runs the work the click posted to the main looper.
        toolbarAction(form, IdResources.login_newuser_submit);
        idle();
    }

    // Jobs 1-3: details, reviews, review form ////////////

    @Test
    public void detailsShowTheBookAndItsReviewsAndTheButtonFollowsTheDownload() throws Exception {
        BookIistInfoActivity details = details("101");
        assertEquals("The Lighthouse Cat", text(details, IdResources.booklist_info_activity_textview_title));
        assertEquals("Mira Hollis", text(details, IdResources.booklist_info_activity_textview_author));
        assertEquals("Harbour Press", text(details, IdResources.booklist_info_activity_textview_publisher));
        assertEquals("9780000001011", text(details, IdResources.booklist_info_activity_textview_isbn));
        assertEquals("epub", text(details, IdResources.booklist_info_activity_textview_type));
        assertEquals("A cat keeps the light.", text(details, IdResources.booklist_info_activity_textView_synopsis));
        // Reviews load asynchronously, so the list is read only after both rows have arrived.
        waitFor(() -> reviewCount(details) == 2);
        assertEquals(Arrays.asList("Clever cat", "Nice"), reviews(details));
        assertEquals("(2 Reviews)", text(details, IdResources.booklist_info_activity_textview_rating));
        // The average of the book's reviews, compared with a tolerance of 0.01.
        assertEquals(4f, ((RatingBar) details.findViewById(IdResources.booklist_info_activity_ratingbar)).getRating(), 0.01f);
        assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_Imagebutton_addreview));

        assertEquals("Download", text(details, IdResources.booklist_info_activity_button_getbook));
        // The server answers no request while the test holds it.
        synchronized (StubServer.class) {
            // The click starts the download service and runDownload runs it. idle() delivers the
            // service's broadcast, so the button already reads "Cancel" while the server is still
            // held.
            details.findViewById(IdResources.booklist_info_activity_button_getbook).performClick();
            runDownload();
            idle();
            assertEquals("Cancel", text(details, IdResources.booklist_info_activity_button_getbook));
            assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_progressBar_status));
        }
        // Once the monitor is released, the server answers, the download completes and the button
        // turns to "Read".
        waitFor(() -> "Read".equals(text(details, IdResources.booklist_info_activity_button_getbook)));
        assertEquals(View.GONE, shown(details, IdResources.booklist_info_activity_progressBar_status));
        assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_imageview_status));

        // The options pop-up of the details page: no "about", and a review reports back here.
        details.findViewById(IdResources.booklist_info_activity_imageview_options).performClick();
        idle();
        // The pop-up's item ids come back in display order, so indexOf gives the position to
        // click.
        ArrayList<Integer> ids = popupItemIds();
        assertFalse(ids.contains(IdResources.booklist_item_menu_about));
        assertTrue(ids.contains(IdResources.booklist_item_menu_remove));
        popupList().performItemClick(null, ids.indexOf(IdResources.booklist_item_menu_review), 0);
        idle();
        ShadowActivity.IntentForResult review = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        // The details page starts the form for a result under this request code; the add-review
        // test expects the same code.
        assertEquals(1223, review.requestCode);
    }

    @Test
    public void reviewWrittenFromTheDetailsPageIsSentAndListedFirst() throws Exception {
        BookIistInfoActivity details = details("101");
        waitFor(() -> reviewCount(details) == 2);
        details.findViewById(IdResources.booklist_info_activity_Imagebutton_addreview).performClick();
        // The add-review button starts the form for a result, not a plain activity.
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(1223, started.requestCode);
        ReviewActivity form = reviewForm(started.intent);

        submit(form, 4, "Loved it", "Pepper is the best lighthouse keeper.");
        // The form finishes with RESULT_OK only after the server accepts the review.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not hand the result back by itself; receiveResult delivers it so the
        // details page reloads its reviews.
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> reviewCount(details) == 3);
        assertEquals(Arrays.asList("Loved it (own)", "Clever cat", "Nice"), reviews(details));
        // The add-review button hides once the reader's own review is in the list.
        assertEquals(View.GONE, shown(details, IdResources.booklist_info_activity_Imagebutton_addreview));
    }

    @Test
    public void reviewFormRefusesAnEmptyFieldAndShowsTheServersErrorAsWritten() throws Exception {
        // Opens the form straight from the host; book 103 has no reviews.
        handler().reviewBook(book("103"), true, false);
        ReviewActivity form = reviewForm(shadowOf(host).getNextStartedActivity());
        // An empty title is refused by the form itself, with a dialog and no request sent.
        submit(form, 3, "", "Boats.");
        assertEquals("Rating, Title and Comment cannot be empty.", dialogMessage());
        // Dismissing the dialog lets the next dialogMessage() read the server's dialog, not this
        // one.
        ShadowDialog.getLatestDialog().dismiss();

        // Spaces pass the form's check; the server refuses them.
        submit(form, 3, "Boats", "   ");
        // The server's refusal is shown word for word, and the form stays open for another try.
        waitFor(() -> "Give a rating of 1 to 5 and a review".equals(dialogMessage()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void bookWithNoReviewsShowsAnEmptyListAndAReviewFromTheReaderEndsOnReadOnlyDetails() throws Exception {
        // get_reviews answers "false" for a book nobody reviewed.
        BookIistInfoActivity details = details("103");
        // The server answers "false" for an unreviewed book; the page still sets an adapter, so
        // the count reaches 0 rather than staying at -1.
        waitFor(() -> reviewCount(details) == 0);
        assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_Imagebutton_addreview));

        // Alice already reviewed 102: the form says so and leaves for the book's details, read-only
        // as the end of the reader asks.
        handler().reviewBook(book("102"), false, true);
        // The form is built directly because it leaves at once: it sees the existing review,
        // toasts and finishes.
        ReviewActivity form = Robolectric.buildActivity(ReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(form::isFinishing);
        assertEquals("You have already reviewed this book.", ShadowToast.getTextOfLatestToast());
        // The details page the form started on its way out is read-only.
        BookIistInfoActivity readOnly = openDetails(shadowOf(form).getNextStartedActivity());
        // Read-only details hide the get-book button.
        assertEquals(View.GONE, shown(readOnly, IdResources.booklist_info_activity_button_getbook));
        assertEquals("Teen", text(readOnly, IdResources.booklist_info_activity_textview_category));
        waitFor(() -> reviewCount(readOnly) == 1);
        assertEquals(Arrays.asList("Calm (own)"), reviews(readOnly));
        assertEquals(View.GONE, shown(readOnly, IdResources.booklist_info_activity_Imagebutton_addreview));
    }

    // Job 4: download ////////////

    @Test
    public void coverTapDownloadsAndUnzipsTheEpubKeepsItsKeyAndTheNextTapReadsIt() throws Exception {
        Book book = book("101");
        BookActionHandler handler = handler();
        // The first tap on an undownloaded book starts the download service.
        handler.openBook(book, null);
        // The server answers no request while the test holds it, so the download can't end before these checks.
        synchronized (StubServer.class) {
            runDownload();
            // While the server is held, status is 1 and the notification reads "downloading".
            assertEquals(1, status("101"));
            assertEquals(host.getString(StringIds.common_downloading), notificationText("101"));
        }

        waitFor(() -> status("101") == 2);
        // An epub is unzipped into a directory, so the container file sits inside the book's path.
        assertTrue(new File(book.getFile(), "META-INF/container.xml").isFile());
        assertNotNull(book.getFileKey(host, alice));
        assertEquals(host.getString(StringIds.booklist_download_ready), notificationText("101"));
        // At least two download broadcasts, not an exact count.
        assertTrue(broadcasts() >= 2);

        // The same handler's next tap on the now-downloaded book opens the reader instead.
        handler.openBook(book, null);
        assertEquals(ReaderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainPdfStaysOneFileAndKeyedPdfIsUnzippedToItsPages() throws Exception {
        Book plain = downloaded("104");
        // Book 104 arrives as a plain pdf and stays a single file with no stored key.
        assertTrue(plain.getFile().isFile());
        assertNull(plain.getFileKey(host, alice));

        Book keyed = downloaded("102");
        // Keyed book 102 is unzipped into a directory holding metadata.json, and its key is kept.
        assertTrue(new File(keyed.getFile(), "metadata.json").isFile());
        assertNotNull(keyed.getFileKey(host, alice));
    }

    @Test
    public void tapDuringTheDownloadCancelsIt() throws Exception {
        Book book = book("101");
        BookActionHandler handler = handler();
        ServiceController<BookDownloadService> service;
        // The server answers no request while the test holds it, so the tap lands while the
        // service waits for the book's link.
        synchronized (StubServer.class) {
            handler.openBook(book, null);
            service = runDownload();
            // Polls every JVM thread until one is BLOCKED inside StubServer.handle. That thread is
            // waiting on the monitor this test holds, which proves the service's request is in
            // flight.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getStackTrace()).contains("StubServer.handle")));
            // A second tap on the book while it downloads cancels the download rather than
            // starting another.
            handler.openBook(book, null);
        }
        // The service stops itself once the released server answers and it sees the cancel.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // destroy() runs onDestroy, which Robolectric does not do when the service stops itself.
        service.destroy();
        assertEquals(0, status("101"));
        assertNull(notification("101"));
        // The cancelling tap started no new service.
        assertNull(shadowOf(host).getNextStartedService());
    }

    @Test
    public void bookTheServerRefusesEndsAtStatusZeroWithAnErrorNotification() throws Exception {
        // 999 is not in the library, so book() builds the fallback record, and the server refuses
        // it.
        handler().openBook(book("999"), null);
        runDownload();
        // Waits for both conditions, since the notification can exist before its text changes to
        // the failure message.
        waitFor(() -> notification("999") != null && host.getString(StringIds.booklist_download_unable).equals(notificationText("999")));
        assertEquals(0, status("999"));
        assertEquals(host.getString(StringIds.common_error_msg), String.valueOf(notification("999").extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        waitFor(() -> host.getString(StringIds.common_error_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(shadows = TapAsTheFileComes.class)
    public void downloadCancelledAsTheFileComesLeavesItClosed() throws Exception {
        Book book = book("101");
        handler().openBook(book, null);
        ServiceController<BookDownloadService> service = runDownload();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, status("101"));
        // After the cancel, no descriptor in this process may still point at the book's file.
        assertFalse(heldOpen(book.getFile()));
    }

    /** Whether this process holds the file open (Linux lists its open files in /proc/self/fd). */
    private static boolean heldOpen(File file) throws IOException {
        // The canonical path matches what readSymbolicLink returns for each open descriptor.
        String path = file.getCanonicalPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A prefix match, so a file inside an unzipped book directory also counts as
                    // held open.
                    if (Files.readSymbolicLink(fd).toString().startsWith(path)) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    /**
     * The storage as registerStorage gives it. The reader taps the downloading book (queueCancel,
     * as BookActionHandler does) while the service checks the room for the file it has asked for.
     */
    @Implements(StatFs.class)
    public static class TapAsTheFileComes extends ShadowStatFs {
        @Implementation
        protected long getAvailableBlocksLong() {
            // Queues the cancel on every free-space check, then returns the real value so the
            // service carries on as if untouched.
            BookDownloadService.queueCancel("101");
            return super.getAvailableBlocksLong();
        }
    }
}
