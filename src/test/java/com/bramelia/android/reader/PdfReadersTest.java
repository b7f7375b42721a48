package com.bramelia.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdfdemo.MuPDFPageView;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.bramelia.android.IdResources;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookImporter;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.reader.Activities.ReaderPdfActivity;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.bramelia.android.reader.Views.PDFFrameLayout;
import com.bramelia.android.reader.adapters.PdfPagerAdapter;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Issue 11: the two PDF readers, with the books as the app downloads them from the stand-in server
 * (102: encrypted one-page PDFs and metadata.json; 104: a plain PDF) and opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReadersTest {

    private Activity host;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final Account[] signedIn = new Account[1];
        LoginHelper.loginWithPassword(host, new LoginHelper.LoginListener() {
            public void onSuccess(Account account) { signedIn[0] = account; }
            public void onError(int type, String msg) { }
            public void showLoading() { }
            public void hideLoading() { }
        }, "reader.alice", "alice1234", "device-1");
        waitFor(() -> signedIn[0] != null);
        alice = signedIn[0];
    }

    @Test
    public void libraryPdfReadsInPageListWithSeekBarLastPageAndBookmarks() throws Exception {
        Intent plainIntent = open(download("104"));
        assertEquals(ReaderPdfActivity.class.getName(), plainIntent.getComponent().getClassName());
        ReaderPdfActivity plain = Robolectric.buildActivity(ReaderPdfActivity.class, plainIntent).setup().get();
        waitForPage(plain, 0);
        assertEquals("1 / 2", text(plain, IdResources.reader_pdf_textView_seekbar));
        assertEquals(1, seekBar(plain, IdResources.reader_pdf_seekbar).getMax());

        Book rain = download("102");
        ActivityController<ReaderPdfActivity> first = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup();
        ReaderPdfActivity reader = first.get();
        waitForPage(reader, 0);
        File third = new File(reader.getFilesDir(), "p3.pdf");
        assertFalse(third.exists());
        SeekBar seek = seekBar(reader, IdResources.reader_pdf_seekbar);
        assertEquals(2, seek.getMax());
        seek.setProgress(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitForPage(reader, 2);
        assertEquals("3 / 3", text(reader, IdResources.reader_pdf_textView_seekbar));
        // Pages follow metadata.json: the third row is p3.pdf, decrypted into private storage.
        assertTrue(third.exists());
        row(reader).findViewById(IdResources.reader_pdf_fragment_layout_bookmark).performClick();
        first.pause().stop().destroy();

        // Back in the book: the last page is restored and the bookmark list jumps to its page.
        reader = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup().get();
        waitForPage(reader, 2);
        seek = seekBar(reader, IdResources.reader_pdf_seekbar);
        assertEquals(2, seek.getProgress());
        seek.setProgress(0);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitForPage(reader, 0);
        reader.findViewById(IdResources.reader_pdf_imageButton_toc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView bookmarks = bookmarkList(reader);
        assertEquals(1, bookmarks.getExpandableListAdapter().getGroupCount());
        bookmarks.performItemClick(null, 0, 0);
        waitForPage(reader, 2);
        row(reader).findViewById(IdResources.reader_pdf_fragment_layout_bookmark).performClick();
        assertTrue(reader.getBookmarks().isEmpty());
    }

    @Test
    public void importedPdfReadsInPdfViewAndEncryptedPageByPage() throws Exception {
        File pdf = new File(host.getCacheDir(), "notes-on_kites.pdf");
        AppUtils.copyFile(download("104").getFile(), pdf);
        BookImporter.importBook(host, pdf.getPath(), alice);
        ArrayList<Book> imported = PreferenceUtils.getObjectList(host, new TypeToken<ArrayList<Book>>() {
        }, "BOOKLIST_TAG_TABS" + BookImporter.getImportTab(host).title, alice.username);
        Intent plainIntent = open(imported.get(0));
        assertEquals(ReadingPdfActivity.class.getName(), plainIntent.getComponent().getClassName());
        ReadingPdfActivity plain = Robolectric.buildActivity(ReadingPdfActivity.class, plainIntent).setup().get();
        waitFor(() -> "1 / 2".equals(text(plain, IdResources.reader_pdftextView_seekbar)));
        SeekBar seek = seekBar(plain, IdResources.reader_pdfseekbar);
        seek.setProgress(1);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("2 / 2", text(plain, IdResources.reader_pdftextView_seekbar));
        idleFor(2500);
        assertFalse(barsShown(plain));
        plain.findViewById(IdResources.pdfView1).performClick();
        assertTrue(barsShown(plain));

        // The encrypted book, with the extras BookActionHandler gives a library PDF.
        Intent encrypted = open(download("102")).setClass(host, ReadingPdfActivity.class);
        ReadingPdfActivity reader = Robolectric.buildActivity(ReadingPdfActivity.class, encrypted).setup().get();
        waitFor(() -> "1 / 3".equals(text(reader, IdResources.reader_pdftextView_seekbar2)));
        seek = seekBar(reader, IdResources.reader_pdfseekbar2);
        assertEquals(2, seek.getMax());
        seek.setProgress(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idleFor(100);
        ViewPager pager = reader.findViewById(IdResources.pager);
        assertEquals(2, pager.getCurrentItem());
        Fragment page = ((PdfPagerAdapter) pager.getAdapter()).getFragment(2);
        assertEquals(new File(reader.getFilesDir(), "p3.pdf").getPath(), page.getArguments().getString("someMessage"));
        waitFor(() -> page.getView().findViewById(IdResources.reader_pdf_fragment_progressbar).getVisibility() == View.GONE);
        idleFor(2500);
        page.getView().findViewById(IdResources.pdfView2).performClick();
        assertTrue(barsShown(reader));
    }

    @Test
    public void wrongKeyShowsNoPageInEitherReader() throws Exception {
        Book rain = download("102");
        PreferenceUtils.putString(host, "00000000000000000000000000000000", "102", alice.username + "102");

        ReaderPdfActivity reader = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup().get();
        waitFor(() -> row(reader) != null
                && row(reader).findViewById(IdResources.reader_pdf_fragment_textview_loading).getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) row(reader).findViewById(IdResources.reader_pdf_fragment_pdflayout)).getChildCount());

        Intent encrypted = open(rain).setClass(host, ReadingPdfActivity.class);
        ReadingPdfActivity reading = Robolectric.buildActivity(ReadingPdfActivity.class, encrypted).setup().get();
        waitFor(() -> "1 / 3".equals(text(reading, IdResources.reader_pdftextView_seekbar2)));
        idleFor(500);
        ViewPager pager = reading.findViewById(IdResources.pager);
        View page = ((PdfPagerAdapter) pager.getAdapter()).getFragment(0).getView();
        assertEquals(View.VISIBLE, page.findViewById(IdResources.reader_pdf_fragment_progressbar).getVisibility());
    }

    /** A library book as the lists give it, downloaded the way a cover tap does it. */
    private Book download(String id) throws Exception {
        Book book = new Book(host, alice, new JSONObject().put("book_id", id).put("title", "T" + id).put("epub_type", "pdf"));
        new BookActionHandler(host, alice, null).openBook(book, null);
        Intent start = shadowOf(host).getNextStartedService();
        Robolectric.buildService(BookDownloadService.class, start).create().startCommand(0, 1);
        waitFor(() -> BookDownloadService.getBookStatus(host, alice.username, id) == 2);
        return book;
    }

    /** A cover tap on a downloaded book: the reader BookActionHandler starts. */
    private Intent open(Book book) {
        new BookActionHandler(host, alice, null).openBook(book, null);
        return shadowOf(host).getNextStartedActivity();
    }

    private static PDFFrameLayout row(ReaderPdfActivity reader) {
        ViewGroup layout = reader.findViewById(IdResources.reader_pdf_pdflayout);
        return layout.getChildCount() == 0 ? null : (PDFFrameLayout) ((MuPDFReaderView) layout.getChildAt(0)).getSelectedView();
    }

    private static void waitForPage(ReaderPdfActivity reader, int pos) throws Exception {
        waitFor(() -> {
            PDFFrameLayout row = row(reader);
            if (row == null || row.getPos() != pos) return false;
            ViewGroup page = row.findViewById(IdResources.reader_pdf_fragment_pdflayout);
            return page.getChildCount() == 1 && page.getChildAt(0) instanceof MuPDFPageView;
        });
    }

    private static ExpandableListView bookmarkList(AppCompatActivity activity) {
        DialogFragment toc = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Fragment tab = toc.getChildFragmentManager().getFragments().get(0);
        return tab.getView().findViewById(IdResources.reader_fragment_toc_fragment_listview);
    }

    private static boolean barsShown(Activity activity) {
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static SeekBar seekBar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idleFor(50);
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }
}
