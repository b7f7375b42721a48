package com.bramelia.android.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.IdResources;
import com.bramelia.android.StringIds;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Issue 7: a book's details page, its reviews, writing a review, and the book's download, against
 * the stand-in server as the signed-in reader alice (library 101-104).
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {

    private static final String DOWNLOAD_BROADCAST = "com.bramelia.android.Book_Download_Service";

    private Activity host;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        alice = new Account("1001", null, "reader.alice", null, null, "WDFzRnloZGp6cWNIVjMxYlhTd2dQUT09",
                "34dededba3825943337c64994004a5bd", null, null, null);
    }

    /** The book as the library list gives it; a book outside the list as the app would hold it. */
    private Book book(String id) throws Exception {
        JSONArray list = new JSONArray(HttpPostTask.sendPost("https://api.booksapp.example/index.php/api/get_library_synopsis",
                "api_signature=abcdefghijklmnopqrstuvwxyz0123456789&user_id=" + alice.username, null).body);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("book_id").equals(id)) return new Book(host, alice, list.getJSONObject(i));
        }
        return new Book(host, alice, new JSONObject().put("book_id", id).put("title", "T" + id).put("epub_type", "epub"));
    }

    /** The service the tap started, run as the system runs it. */
    private ServiceController<BookDownloadService> runDownload() {
        Intent start = shadowOf(host).getNextStartedService();
        assertEquals(BookDownloadService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(BookDownloadService.class, start).create().startCommand(0, 1);
    }

    private int status(String id) {
        return BookDownloadService.getBookStatus(host, alice.username, id);
    }

    private Notification notification(String id) {
        return shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(id));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int broadcasts() {
        int n = 0;
        for (Intent sent : shadowOf(host.getApplication()).getBroadcastIntents()) {
            if (DOWNLOAD_BROADCAST.equals(sent.getAction())) n++;
        }
        return n;
    }

    private BookIistInfoActivity openDetails(Intent intent) {
        assertEquals(BookIistInfoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookIistInfoActivity.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Title and bold-or-not of each review row shown. */
    private static ArrayList<String> reviews(Activity screen) {
        RecyclerView list = screen.findViewById(IdResources.booklist_info_activity_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdResources.booklist_review_item_titleTextview);
            out.add(title.getText() + (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0 ? " (own)" : ""));
        }
        return out;
    }

    private static int reviewCount(Activity screen) {
        RecyclerView list = screen.findViewById(IdResources.booklist_info_activity_recyclerview);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The review form filled in and sent from its toolbar. */
    private static void submit(ReviewActivity form, float rating, String title, String comment) {
        ((RatingBar) form.findViewById(IdResources.booklist_review_ratingbar)).setRating(rating);
        ((TextView) form.findViewById(IdResources.booklist_review_titleTextview)).setText(title);
        ((TextView) form.findViewById(IdResources.booklist_review_detailsTextview)).setText(comment);
        ((Toolbar) form.findViewById(IdResources.toolbar)).getMenu().performIdentifierAction(IdResources.login_newuser_submit, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // Jobs 1-3: details, reviews, review form ////////////

    @Test
    public void detailsShowTheBookAndItsReviewsAndTheButtonFollowsTheDownload() throws Exception {
        new BookActionHandler(host, alice, null).showDetails(book("101"), false);
        BookIistInfoActivity details = openDetails(shadowOf(host).getNextStartedActivity());
        assertEquals("The Lighthouse Cat", text(details, IdResources.booklist_info_activity_textview_title));
        assertEquals("Mira Hollis", text(details, IdResources.booklist_info_activity_textview_author));
        assertEquals("Harbour Press", text(details, IdResources.booklist_info_activity_textview_publisher));
        assertEquals("9780000001011", text(details, IdResources.booklist_info_activity_textview_isbn));
        assertEquals("epub", text(details, IdResources.booklist_info_activity_textview_type));
        assertEquals("A cat keeps the light.", text(details, IdResources.booklist_info_activity_textView_synopsis));
        waitFor(() -> reviewCount(details) == 2);
        assertEquals(Arrays.asList("Clever cat", "Nice"), reviews(details));
        assertEquals("(2 Reviews)", text(details, IdResources.booklist_info_activity_textview_rating));
        assertEquals(4f, ((RatingBar) details.findViewById(IdResources.booklist_info_activity_ratingbar)).getRating(), 0.01f);
        assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_Imagebutton_addreview));

        assertEquals("Download", text(details, IdResources.booklist_info_activity_button_getbook));
        // The server answers no request while the test holds it.
        synchronized (StubServer.class) {
            details.findViewById(IdResources.booklist_info_activity_button_getbook).performClick();
            runDownload();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Cancel", text(details, IdResources.booklist_info_activity_button_getbook));
            assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_progressBar_status));
        }
        waitFor(() -> "Read".equals(text(details, IdResources.booklist_info_activity_button_getbook)));
        assertEquals(View.GONE, shown(details, IdResources.booklist_info_activity_progressBar_status));
        assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_imageview_status));

        // The options pop-up of the details page: no "about", and a review reports back here.
        details.findViewById(IdResources.booklist_info_activity_imageview_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(host.getApplication()).getLatestPopupWindow().getContentView();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        assertFalse(ids.contains(IdResources.booklist_item_menu_about));
        assertTrue(ids.contains(IdResources.booklist_item_menu_remove));
        items.performItemClick(null, ids.indexOf(IdResources.booklist_item_menu_review), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult review = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        assertEquals(1223, review.requestCode);
    }

    @Test
    public void reviewWrittenFromTheDetailsPageIsSentAndListedFirst() throws Exception {
        new BookActionHandler(host, alice, null).showDetails(book("101"), false);
        BookIistInfoActivity details = openDetails(shadowOf(host).getNextStartedActivity());
        waitFor(() -> reviewCount(details) == 2);
        details.findViewById(IdResources.booklist_info_activity_Imagebutton_addreview).performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(1223, started.requestCode);
        ReviewActivity form = Robolectric.buildActivity(ReviewActivity.class, started.intent).setup().get();
        waitFor(() -> form.findViewById(IdResources.booklist_review_ratingbar) != null);

        submit(form, 4, "Loved it", "Pepper is the best lighthouse keeper.");
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> reviewCount(details) == 3);
        assertEquals(Arrays.asList("Loved it (own)", "Clever cat", "Nice"), reviews(details));
        assertEquals(View.GONE, shown(details, IdResources.booklist_info_activity_Imagebutton_addreview));
    }

    @Test
    public void reviewFormRefusesAnEmptyFieldAndShowsTheServersErrorAsWritten() throws Exception {
        new BookActionHandler(host, alice, null).reviewBook(book("103"), true, false);
        ReviewActivity form = Robolectric.buildActivity(ReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> form.findViewById(IdResources.booklist_review_ratingbar) != null);
        submit(form, 3, "", "Boats.");
        assertEquals("Rating, Title and Comment cannot be empty.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Spaces pass the form's check; the server refuses them.
        submit(form, 3, "Boats", "   ");
        waitFor(() -> "Give a rating of 1 to 5 and a review".equals(dialogMessage()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void bookWithNoReviewsShowsAnEmptyListAndAReviewFromTheReaderEndsOnReadOnlyDetails() throws Exception {
        // get_reviews answers "false" for a book nobody reviewed.
        new BookActionHandler(host, alice, null).showDetails(book("103"), false);
        BookIistInfoActivity details = openDetails(shadowOf(host).getNextStartedActivity());
        waitFor(() -> reviewCount(details) == 0);
        assertEquals(View.VISIBLE, shown(details, IdResources.booklist_info_activity_Imagebutton_addreview));

        // Alice already reviewed 102: the form says so and leaves for the book's details, read-only
        // as the end of the reader asks.
        new BookActionHandler(host, alice, null).reviewBook(book("102"), false, true);
        ReviewActivity form = Robolectric.buildActivity(ReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(form::isFinishing);
        assertEquals("You have already reviewed this book.", ShadowToast.getTextOfLatestToast());
        BookIistInfoActivity readOnly = openDetails(shadowOf(form).getNextStartedActivity());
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
        BookActionHandler handler = new BookActionHandler(host, alice, null);
        handler.openBook(book, null);
        runDownload();
        assertEquals(1, status("101"));
        assertEquals(host.getString(StringIds.common_downloading), text(notification("101")));

        waitFor(() -> status("101") == 2);
        assertTrue(new File(book.getFile(), "META-INF/container.xml").isFile());
        assertNotNull(book.getFileKey(host, alice));
        assertEquals(host.getString(StringIds.booklist_download_ready), text(notification("101")));
        assertTrue(broadcasts() >= 2);

        handler.openBook(book, null);
        assertEquals(ReaderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainPdfStaysOneFileAndKeyedPdfIsUnzippedToItsPages() throws Exception {
        Book plain = book("104");
        new BookActionHandler(host, alice, null).openBook(plain, null);
        runDownload();
        waitFor(() -> status("104") == 2);
        assertTrue(plain.getFile().isFile());
        assertNull(plain.getFileKey(host, alice));

        Book keyed = book("102");
        new BookActionHandler(host, alice, null).openBook(keyed, null);
        runDownload();
        waitFor(() -> status("102") == 2);
        assertTrue(new File(keyed.getFile(), "metadata.json").isFile());
        assertNotNull(keyed.getFileKey(host, alice));
    }

    @Test
    public void tapDuringTheDownloadCancelsIt() throws Exception {
        Book book = book("101");
        BookActionHandler handler = new BookActionHandler(host, alice, null);
        ServiceController<BookDownloadService> service;
        // The server answers no request while the test holds it, so the tap lands while the
        // service waits for the book's link.
        synchronized (StubServer.class) {
            handler.openBook(book, null);
            service = runDownload();
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getStackTrace()).contains("StubServer.handle")));
            handler.openBook(book, null);
        }
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(0, status("101"));
        assertNull(notification("101"));
        assertNull(shadowOf(host).getNextStartedService());
    }

    @Test
    public void bookTheServerRefusesEndsAtStatusZeroWithAnErrorNotification() throws Exception {
        new BookActionHandler(host, alice, null).openBook(book("999"), null);
        runDownload();
        waitFor(() -> notification("999") != null && host.getString(StringIds.booklist_download_unable).equals(text(notification("999"))));
        assertEquals(0, status("999"));
        assertEquals(host.getString(StringIds.common_error_msg), String.valueOf(notification("999").extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        waitFor(() -> host.getString(StringIds.common_error_msg).equals(ShadowToast.getTextOfLatestToast()));
    }
}
