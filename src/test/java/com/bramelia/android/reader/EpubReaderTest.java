/*
 * Drives the EPUB reader end to end under Robolectric. Each test downloads a library book through
 * TestSupport and opens it as a cover tap does, by having BookActionHandler start the reader and
 * then building ReaderActivity from the intent it started. Robolectric runs no page script, so the
 * test stands in for it by calling the web view's client callbacks and its Java bridge by hand,
 * and reads back the script the reader evaluated in return. The static helpers at the end are
 * shared with the tools tests, and their order matters: page fires onPageFinished for an item's
 * loaded data, and the tests call it before layOut or lastScript on that web view. Every touch,
 * seek and bridge helper idles the main looper afterwards, so the work the reader posts has
 * settled before the next assertion.
 */
package com.bramelia.android.reader;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebResourceResponse;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.R;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.EpubBook;
import com.bramelia.android.reader.Views.ReaderWebView;
import com.bramelia.android.reader.dialogs.EndOfBookFragment;
import com.bramelia.android.reader.dialogs.ReaderFragment;
import com.bramelia.android.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issue 9: the EPUB reader, with the books as the app downloads them from the stand-in server
 * (101: encrypted reflowable, 103: encrypted fixed layout, 105: plain) and opens them through
 * BookActionHandler. Robolectric runs no page script: the tests play its part through the page's
 * Java bridge and web view client.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {

    /**
     * Launcher activity from startHost. It serves as the context for downloads, and the reader is
     * built from the intents it starts.
     */
    private Activity host;
    /**
     * Signed-in account whose username scopes saved places, bookmarks and keys.
     */
    private Account alice;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a newly started host and a fresh sign-in, so state from one test
        // is not carried into the next.
        host = startHost();
        alice = signIn(host, "reader.alice", "alice1234");
    }

    @Test
    public void encryptedReflowableBookTurnsPagesThenChaptersAndOpensAtThePlaceLeft() throws Exception {
        Book book = download(host, alice, "101");
        ActivityController<ReaderActivity> first = openReader(host, alice, book);
        ReaderActivity reader = first.get();
        // The title comes from the library entry that download builds ("T" plus the id), not from
        // the book's own metadata.
        assertEquals("T101", ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getTitle());
        ReaderWebView web = page(reader, 0);
        // The chapter is decrypted with the book's key and the account's key, and the page script added.
        assertTrue(loaded(web).contains("Old Tomas kept the lighthouse on the point.") && loaded(web).contains("reader/reader.js"));
        // Chapter 0 is reported as three screen-wide pages. The label's total of four matches the
        // three chapters plus the end-of-book item that seek reaches at position 3.
        layOut(web, 3);
        assertEquals("1 / 4", label(reader));

        // A swipe on the web view turns the page inside the chapter without moving the pager. The
        // reader asks the script for page index 1 with animation, and stores the place as 1 of 3
        // pages, which is 1/3.
        swipeLeft(web);
        assertEquals("ReaderPage.goToPage(1, true);", lastScript(web));
        assertEquals(1 / 3f, reader.bookModel.getLastVisitedPageInChapter(reader, alice.username), 0.001f);
        // The first tap moves to page 2, the last of the three. The second tap runs past it into
        // the next chapter, pager item 1.
        next(reader);
        next(reader);
        assertEquals(1, reader.pager.getCurrentItem());
        assertTrue(loaded(web = page(reader, 1)).contains("Pepper pushed the lever"));
        // Chapter 1 gets two pages. One next and one previous come back to its page 0, and the
        // second previous crosses back into chapter 0.
        layOut(web, 2);
        next(reader);
        previous(reader);
        previous(reader);
        assertEquals(0, reader.pager.getCurrentItem());

        // Position 3 is the pager's last item, which is the end-of-book page.
        seek(reader, 3);
        assertTrue(fragment(reader, 3) instanceof EndOfBookFragment);
        // This is the place the reopened reader must restore: chapter 1 after it is laid out, then
        // one page on, so page 1 of 2.
        seek(reader, 1);
        assertEquals(1, reader.pager.getCurrentItem());
        layOut(page(reader, 1), 2);
        next(reader);
        // The reader is destroyed with no explicit save. Whatever it stored as pages changed is
        // all the next instance gets.
        first.pause().stop().destroy();

        // The new instance opens on the saved chapter. Once that chapter reports its layout, it
        // jumps to the saved page without animation (false).
        reader = openReader(host, alice, book).get();
        assertEquals(1, reader.pager.getCurrentItem());
        layOut(web = page(reader, 1), 2);
        assertEquals("ReaderPage.goToPage(1, false);", lastScript(web));
    }

    @Test
    public void fixedLayoutBookShowsOnePageAtATime() throws Exception {
        ReaderActivity reader = openReader(host, alice, download(host, alice, "103")).get();
        Toolbar toolbar = reader.findViewById(R.id.reader_toolbar);
        // Fixed-layout pages keep their own styling, so the text-settings menu item is hidden.
        // Each page is its own pager item.
        assertFalse(toolbar.getMenu().findItem(R.id.reader_menu_textSettings).isVisible());
        assertTrue(loaded(page(reader, 0)).contains("One red boat."));
        assertEquals("1 / 4", label(reader));
        next(reader);
        assertEquals(1, reader.pager.getCurrentItem());
        assertTrue(loaded(page(reader, 1)).contains("Two blue boats."));
        assertEquals("2 / 4", label(reader));
        seek(reader, 2);
        assertEquals(2, reader.pager.getCurrentItem());
        previous(reader);
        assertEquals(1, reader.pager.getCurrentItem());
        // Going back from item 2 to item 1 is stored as last visited page 1.
        assertEquals(1, reader.bookModel.getLastVisitedPage(reader, alice.username));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void fixedLayoutBookAskingForSpreadsShowsTwoPagesOnTablets() throws Exception {
        // The sw600dp qualifier makes the device a tablet. The options file the book now carries
        // asks for fixed layout that opens to spreads.
        Book book = download(host, alice, "103");
        write(new File(book.getFile(), "META-INF/com.apple.ibooks.display-options.xml"), "<display_options><platform name=\"*\">"
                + "<option name=\"fixed-layout\">true</option><option name=\"open-to-spread\">true</option></platform></display_options>");
        ReaderActivity reader = openReader(host, alice, book).get();
        // Pages are paired into spreads, so the pager holds three items here.
        assertEquals(3, reader.pager.getAdapter().getCount());
        ReaderWebView web = page(reader, 0);
        // A spread page holds two frames. The second frame's src is fetched through the web view
        // client's interception, which must serve the next page's content.
        Matcher frame2 = Pattern.compile("id=\"frame2\" src=\"([^\"]+)\"").matcher(loaded(web));
        assertTrue(loaded(web).contains("id=\"frame1\"") && frame2.find());
        WebResourceResponse second = shadowOf((WebView) web).getWebViewClient().shouldInterceptRequest(web, frame2.group(1));
        assertTrue(new String(second.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Two blue boats."));
        // The spread layout shows its left bookmark view.
        assertEquals(View.VISIBLE, fragment(reader, 0).getView().findViewById(IdResources.reader_fragment_fixed_layout_bookmarkLeft).getVisibility());
        // The second item shows page 3 alone with no second frame, and the label counts pages, not
        // items.
        next(reader);
        assertEquals("3 / 4", label(reader));
        web = page(reader, 1);
        assertTrue(loaded(web).contains("Three green boats.") && !loaded(web).contains("frame2"));
    }

    @Test
    public void placeIsKeptPerUserAndBookAndAPlainBookOpensAsItIs() throws Exception {
        // Alice leaves the book at chapter 2.
        ActivityController<ReaderActivity> controller = openReader(host, alice, download(host, alice, "101"));
        page(controller.get(), 0);
        seek(controller.get(), 2);
        controller.pause().stop().destroy();

        // Bob's copy of the same book opens at item 0, so places are kept per user. His own keys
        // still decrypt the chapter.
        Account bob = signIn(host, "reader.bob", "bob12345");
        ReaderActivity reader = openReader(host, bob, download(host, bob, "101")).get();
        assertEquals(0, reader.pager.getCurrentItem());
        assertTrue(loaded(page(reader, 0)).contains("Old Tomas kept the lighthouse on the point."));
        Book plain = download(host, bob, "105");
        // Its cover is its own picture, which Robolectric's legacy graphics cannot decode.
        assertTrue(new File(plain.getFile(), "OEBPS/picture.png").delete());
        reader = openReader(host, bob, plain).get();
        // Book 105 needs no decryption, and its chapter text is loaded as it is.
        assertTrue(loaded(page(reader, 0)).contains("Siti and Wei had one coin between them."));
    }

    @Test
    public void doubleTapTogglesTheBarsAndTheHintShowsOnce() throws Exception {
        Book book = download(host, alice, "101");
        ActivityController<ReaderActivity> first = openReader(host, alice, book);
        ReaderActivity reader = first.get();
        page(reader, 0);
        // The hint pop-up is up on first open and the bars are hidden.
        PopupWindow hint = latestPopup();
        assertTrue(hint.isShowing());
        assertFalse(barsShown(reader));
        // A double tap shows the bars and dismisses the hint. A second double tap hides the bars
        // again.
        doubleTap(reader);
        assertTrue(barsShown(reader));
        assertFalse(hint.isShowing());
        doubleTap(reader);
        assertFalse(barsShown(reader));
        first.pause().stop().destroy();

        // On the second open no new pop-up is created, since the latest is still the first one, so
        // the hint is shown only once per user.
        page(openReader(host, alice, book).get(), 0);
        assertEquals(hint, latestPopup());
    }

    @Test
    public void lockedTaskReadsInLockdownThatClosesSystemDialogsAndOpensNoOutsidePage() throws Exception {
        Book book = download(host, alice, "101");
        // The task is put into locked lock-task mode before the reader starts.
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        ReaderActivity reader = openReader(host, alice, book).get();
        // After the window gains focus, the reader broadcasts the close-system-dialogs intent
        // repeatedly. At least four arrive within 600 ms.
        reader.onWindowFocusChanged(true);
        idleFor(600);
        int closed = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(sent.getAction())) closed++;
        }
        assertTrue(closed >= 4);
        ReaderWebView web = page(reader, 0);
        // Returning true means the web view does not load the outside address itself. A link
        // clicked through the bridge starts no activity either.
        assertTrue(shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        bridge(web).onLinkClick("https://www.example.org/");
        idleFor(400);
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void bookThatCannotBeParsedShowsTheErrorAndCloses() throws Exception {
        Book book = download(host, alice, "101");
        // Without container.xml the book cannot be parsed.
        assertTrue(new File(book.getFile(), "META-INF/container.xml").delete());
        new BookActionHandler(host, alice, null).openBook(book, null);
        // The reader is built directly rather than through openReader, which would wait for a
        // pager that never gets set.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitForTicking(reader::isFinishing);
        // The error is shown as a toast while the reader finishes.
        assertEquals("Error 103: not an epub format. container.xml is missing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chaptersDecryptOnlyWithTheRightKeys() throws Exception {
        Book book = download(host, alice, "101");
        // The stored preference entry for this book, scoped to alice's username and the book id,
        // is overwritten before the reader opens. The assertion then checks that the chapter text
        // no longer comes through.
        PreferenceUtils.putString(host, "00000000000000000000000000000000", "101", alice.username + "101");
        String shown = loaded(page(openReader(host, alice, book).get(), 0));
        assertFalse(shown.contains("Old Tomas"));
    }

    @Test
    public void opfAndTocAreParsedFromTheUnpackedBook() throws Exception {
        // Built from the unpacked folder's path alone, so title, author and language all come from
        // the package file.
        EpubBook book = new EpubBook(host, download(host, alice, "101").getFile().getPath(), alice, null);
        assertEquals("The Lighthouse Cat", book.getTitle());
        assertEquals("Mira Hollis", book.getAuthor());
        assertEquals("en", book.getLanguage());
        assertEquals("picture.png", book.getCoverFile().getName());
        assertEquals(3, book.getChapterCount());
        assertEquals("chapter3.xhtml", book.getChapterFile(2).getName());
        assertEquals("The Long Night", book.getToc().get(1).title);
        // A link target with a fragment still resolves to its chapter index. The "#top" part is
        // ignored.
        assertEquals(1, book.findChapter(book.getToc().get(1).file.getName() + "#top"));
        assertFalse(book.isFixedLayout());
        // Reflowable books list three pages here. The fixed-layout book lists none, and its
        // orientation and spread come from its display options.
        assertEquals(3, book.getPages().size());

        EpubBook fixed = new EpubBook(host, download(host, alice, "103").getFile().getPath(), alice, null);
        assertTrue(fixed.isFixedLayout());
        assertEquals("portrait", fixed.displayOptions.orientation);
        assertEquals("none", fixed.displayOptions.spread);
        assertTrue(fixed.getPages().isEmpty());
    }

    @Test
    public void bookOpenedWithItsLibraryEntryGivesThatTitleAndAuthorAndTheOpfLanguage() throws Exception {
        // Built from the library entry, the book takes the entry's title and author and the
        // package file's language.
        EpubBook book = new EpubBook(host, download(host, alice, "101"), alice);
        assertEquals("T101", book.getTitle());
        assertEquals("A101", book.getAuthor());
        assertEquals("en", book.getLanguage());
    }

    @Test
    public void draggingTheSeekBarAcrossAFixedLayoutBookReportsOnlyThePageLetGoOn() throws Exception {
        ReaderActivity reader = openReader(host, alice, download(host, alice, "103")).get();
        page(reader, 0);
        SeekBar bar = reader.findViewById(R.id.reader_seekbar);
        ShadowLog.clear();
        // A finger from the first page over the second to the third.
        float left = bar.getPaddingLeft(), step = (bar.getWidth() - left - bar.getPaddingRight()) / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + step, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, left + 2 * step, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, left + 2 * step, 5, 0));
        // Idling lets any delayed page report fire before the logs are read.
        idleFor(500);
        assertEquals(2, reader.pager.getCurrentItem());
        // The page-read events sent, by page number (each logged as "... <page> <total>").
        ArrayList<String> read = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReaderActivity")) {
            String[] words = item.msg.split(" ");
            // The second-to-last word is the page number.
            if (words[0].equals("sendReadingDataToFirebase:")) read.add(words[words.length - 2]);
        }
        // Only page 3, the page let go on (item 2), is reported. Page 2, which the finger passed
        // over, is not.
        assertEquals(List.of("3"), read);
    }

    // helpers shared with EpubReaderToolsTest

    /** A library book as the lists give it, downloaded the way a cover tap does it. */
    static Book download(Activity host, Account account, String id) throws Exception {
        // The JSON fields feed the "T" + id title and "A" + id author that the tests assert.
        return TestSupport.download(host, account, new Book(host, account, new JSONObject().put("book_id", id).put("title", "T" + id)
                .put("a_name", "A" + id).put("epub_type", "epub").put("category_id", "1")));
    }

    /** A cover tap on a downloaded book: the reader BookActionHandler starts, once its pages are set up. */
    static ActivityController<ReaderActivity> openReader(Activity host, Account account, Book book) throws Exception {
        // Fails early unless the handler started the reader. The pager is set up after the
        // activity is created, so the helper waits for it and then idles a further second.
        new BookActionHandler(host, account, null).openBook(book, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity reader = controller.get();
        waitForTicking(() -> reader.pager != null);
        idleFor(1000);
        return controller;
    }

    /**
     * A pager item's fragment is matched by its FRAGMENT_TAG_NUMBER argument. An EndOfBookFragment
     * matches the last position regardless of its arguments. Returns null if the item's fragment
     * has not been created.
     */
    static Fragment fragment(ReaderActivity reader, int position) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("FRAGMENT_TAG_NUMBER") == position
                    || f instanceof EndOfBookFragment && position == reader.pager.getAdapter().getCount() - 1) {
                return f;
            }
        }
        return null;
    }

    /** The page of a pager item, once its file is loaded. */
    static ReaderWebView page(ReaderActivity reader, int position) {
        // ReaderFragment is the fixed-layout page, and any other fragment uses the reflowable web
        // view id.
        Fragment f = fragment(reader, position);
        int id = f instanceof ReaderFragment ? IdResources.reader_fragment_fixed_webview : IdResources.reader_fragment_reflowable_webview;
        ReaderWebView web = f.getView().findViewById(id);
        // This fires the finished callback for the data last loaded, with its base URL, then idles
        // long enough for the reader's delayed follow-up.
        shadowOf((WebView) web).getWebViewClient().onPageFinished(web, shadowOf((WebView) web).getLastLoadDataWithBaseURL().baseUrl);
        idleFor(1100);
        return web;
    }

    /** The page script's part: the chapter laid out in this many screen-wide pages. */
    static void layOut(ReaderWebView web, int pages) {
        // The script reports how many screen-wide pages the chapter takes.
        bridge(web).onPagesReady(pages);
        idleFor(100);
    }

    static String loaded(ReaderWebView web) {
        return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
    }

    static ReaderWebView.PageBridge bridge(ReaderWebView web) {
        // Both page kinds register their bridge under "JSInterface", and only the cast tells them
        // apart.
        return (ReaderWebView.PageBridge) shadowOf((WebView) web).getJavascriptInterface("JSInterface");
    }

    /** The fixed-layout page's Java bridge. */
    static ReaderFragment.ReaderJsInterface fixedBridge(ReaderWebView web) {
        return (ReaderFragment.ReaderJsInterface) shadowOf((WebView) web).getJavascriptInterface("JSInterface");
    }

    static String lastScript(ReaderWebView web) {
        return shadowOf((WebView) web).getLastEvaluatedJavascript();
    }

    static void next(ReaderActivity reader) {
        // A tap 5 px from the right edge, halfway down, turns forward. The same tap from the left
        // edge turns back.
        tap(reader, reader.pager.getWidth() - 5, reader.pager.getHeight() / 2f);
        idleFor(600);
    }

    static void previous(ReaderActivity reader) {
        tap(reader, 5, reader.pager.getHeight() / 2f);
        idleFor(600);
    }

    static void seek(ReaderActivity reader, int progress) {
        seekTo(reader.findViewById(R.id.reader_seekbar), progress);
        idleFor(500);
    }

    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // A 280 px leftward move in 100 ms, sent to the web view itself rather than the activity.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 200, 0));
        idleFor(100);
    }

    static void doubleTap(ReaderActivity reader) {
        float x = reader.pager.getWidth() / 2f, y = reader.pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The sequence is DOWN, UP, DOWN, UP, 100 ms apart, at the centre, away from the edge tap
        // zones used for turning pages.
        for (int i = 0; i < 4; i++) {
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0));
        }
        idleFor(400);
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void tap(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(400);
    }

    static String label(ReaderActivity reader) {
        // The seek-bar label, such as "1 / 4".
        return text(reader, R.id.reader_textView_seekbar);
    }
}
