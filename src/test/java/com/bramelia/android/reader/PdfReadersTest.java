/*
 * Drives both PDF readers end to end under Robolectric. Each test downloads book 102 (encrypted
 * one-page PDFs listed in metadata.json) or book 104 (one plain two-page PDF), lets
 * BookActionHandler choose the reader, and then builds that activity from the intent it recorded.
 * ReaderPdfActivity is checked through its MuPDFReaderView rows and seek bar, and
 * ReadingPdfActivity through its seek bar labels and its ViewPager of page fragments. The helper
 * open only records the started intent, so every test must build the activity itself; row and
 * waitForPage read the currently selected MuPDF row.
 */
package com.bramelia.android.reader;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdfdemo.MuPDFPageView;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.bramelia.android.IdResources;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookImporter;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.reader.Activities.ReaderPdfActivity;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.bramelia.android.reader.Views.PDFFrameLayout;
import com.bramelia.android.reader.adapters.PdfPagerAdapter;
import com.bramelia.android.reader.dialogs.ReaderPdfTocFragment;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.google.gson.reflect.TypeToken;
import com.sun.management.HotSpotDiagnosticMXBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;

/**
 * Issue 11: the two PDF readers, with the books as the app downloads them from the stand-in server
 * (102: encrypted one-page PDFs and metadata.json; 104: a plain PDF) and opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReadersTest {

    private Activity host;
    private Account alice;

    /**
     * Runs before every test, so each test gets a fresh host activity and alice's account, which
     * download and open both use.
     */
    @Before
    public void setUp() throws Exception {
        host = startHost();
        alice = signIn(host, "reader.alice", "alice1234");
    }

    @Test
    public void libraryPdfReadsInPageListWithSeekBarLastPageAndBookmarks() throws Exception {
        // BookActionHandler sends a library PDF to ReaderPdfActivity, and the assertion below pins
        // that choice.
        Intent plainIntent = open(download("104"));
        assertEquals(ReaderPdfActivity.class.getName(), plainIntent.getComponent().getClassName());
        ReaderPdfActivity plain = Robolectric.buildActivity(ReaderPdfActivity.class, plainIntent).setup().get();
        waitForPage(plain, 0);
        // The label reads position plus one over the page count, and the seek bar's maximum is the
        // count minus one: for two pages the label is "1 / 2" and the maximum is 1.
        assertEquals("1 / 2", text(plain, IdResources.reader_pdf_textView_seekbar));
        assertEquals(1, seekBar(plain, IdResources.reader_pdf_seekbar).getMax());

        Book rain = download("102");
        ActivityController<ReaderPdfActivity> first = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup();
        ReaderPdfActivity reader = first.get();
        waitForPage(reader, 0);
        // p3.pdf must be absent until page 3 is shown, so this check proves that pages are
        // decrypted on demand rather than all at opening.
        File third = new File(reader.getFilesDir(), "p3.pdf");
        assertFalse(third.exists());
        SeekBar seek = seekBar(reader, IdResources.reader_pdf_seekbar);
        // Book 102 has three pages, so the maximum is 3 - 1 = 2.
        assertEquals(2, seek.getMax());
        seekTo(seek, 2);
        waitForPage(reader, 2);
        assertEquals("3 / 3", text(reader, IdResources.reader_pdf_textView_seekbar));
        // Pages follow metadata.json: the third row is p3.pdf, decrypted into private storage.
        assertTrue(third.exists());
        row(reader).findViewById(IdResources.reader_pdf_fragment_layout_bookmark).performClick();
        // The full pause, stop and destroy sequence is what lets the reader save its last page
        // before the next activity reopens the book.
        first.pause().stop().destroy();

        // Back in the book: the last page is restored and the bookmark list jumps to its page.
        reader = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup().get();
        waitForPage(reader, 2);
        seek = seekBar(reader, IdResources.reader_pdf_seekbar);
        // The new activity starts on the saved page, so its progress is already 2 without any
        // seek.
        assertEquals(2, seek.getProgress());
        seekTo(seek, 0);
        waitForPage(reader, 0);
        reader.findViewById(IdResources.reader_pdf_imageButton_toc).performClick();
        idle();
        ExpandableListView bookmarks = bookmarkList(reader);
        assertEquals(1, bookmarks.getExpandableListAdapter().getGroupCount());
        // Clicks the first and only bookmark group, which must jump back to page 3 (position 2)
        // from page 1.
        bookmarks.performItemClick(null, 0, 0);
        waitForPage(reader, 2);
        row(reader).findViewById(IdResources.reader_pdf_fragment_layout_bookmark).performClick();
        // After the toggle at position 2 clears the only bookmark, the list must be empty.
        assertTrue(reader.getBookmarks().isEmpty());
    }

    @Test
    public void importedPdfReadsInPdfViewAndEncryptedPageByPage() throws Exception {
        // Copies the plain PDF under a new name into the cache, because importBook takes a file
        // path rather than a Book.
        File pdf = new File(host.getCacheDir(), "notes-on_kites.pdf");
        AppUtils.copyFile(download("104").getFile(), pdf);
        BookImporter.importBook(host, pdf.getPath(), alice);
        // Reads back the import tab's book list, stored under "BOOKLIST_TAG_TABS" plus the tab
        // title for alice, to get the Book that the import created.
        ArrayList<Book> imported = PreferenceUtils.getObjectList(host, new TypeToken<ArrayList<Book>>() {
        }, "BOOKLIST_TAG_TABS" + BookImporter.getImportTab(host).title, alice.username);
        Intent plainIntent = open(imported.get(0));
        // An imported PDF opens in ReadingPdfActivity, not in the library reader.
        assertEquals(ReadingPdfActivity.class.getName(), plainIntent.getComponent().getClassName());
        ReadingPdfActivity plain = Robolectric.buildActivity(ReadingPdfActivity.class, plainIntent).setup().get();
        waitForTicking(() -> "1 / 2".equals(text(plain, IdResources.reader_pdftextView_seekbar)));
        SeekBar seek = seekBar(plain, IdResources.reader_pdfseekbar);
        seekTo(seek, 1);
        assertEquals("2 / 2", text(plain, IdResources.reader_pdftextView_seekbar));
        // Idling 2.5 seconds lets the bars hide on their own, so the tap on pdfView1 below must
        // bring them back.
        idleFor(2500);
        assertFalse(barsShown(plain));
        plain.findViewById(IdResources.pdfView1).performClick();
        assertTrue(barsShown(plain));

        // The encrypted book, with the extras BookActionHandler gives a library PDF.
        Intent encrypted = open(download("102")).setClass(host, ReadingPdfActivity.class);
        ReadingPdfActivity reader = Robolectric.buildActivity(ReadingPdfActivity.class, encrypted).setup().get();
        waitForTicking(() -> "1 / 3".equals(text(reader, IdResources.reader_pdftextView_seekbar2)));
        seek = seekBar(reader, IdResources.reader_pdfseekbar2);
        assertEquals(2, seek.getMax());
        seekTo(seek, 2);
        idleFor(100);
        ViewPager pager = reader.findViewById(IdResources.pager);
        assertEquals(2, pager.getCurrentItem());
        Fragment page = ((PdfPagerAdapter) pager.getAdapter()).getFragment(2);
        // The fragment's "someMessage" argument holds the path of the page decrypted into private
        // storage, so page 3 gets p3.pdf.
        assertEquals(new File(reader.getFilesDir(), "p3.pdf").getPath(), page.getArguments().getString("someMessage"));
        // The progress bar going GONE marks the page as loaded, so the tap below lands on a
        // rendered page.
        waitForTicking(() -> page.getView().findViewById(IdResources.reader_pdf_fragment_progressbar).getVisibility() == View.GONE);
        idleFor(2500);
        page.getView().findViewById(IdResources.pdfView2).performClick();
        assertTrue(barsShown(reader));
    }

    @Test
    public void wrongKeyShowsNoPageInEitherReader() throws Exception {
        Book rain = download("102");
        // Replaces the key stored for book 102 under alice before either reader opens it;
        // everything after expects no page to render with it.
        PreferenceUtils.putString(host, "00000000000000000000000000000000", "102", alice.username + "102");

        ReaderPdfActivity reader = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup().get();
        // Waits until the row has finished loading (its loading text is GONE), so the empty page
        // layout below is a final state.
        waitForTicking(() -> row(reader) != null
                && row(reader).findViewById(IdResources.reader_pdf_fragment_textview_loading).getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) row(reader).findViewById(IdResources.reader_pdf_fragment_pdflayout)).getChildCount());

        Intent encrypted = open(rain).setClass(host, ReadingPdfActivity.class);
        ReadingPdfActivity reading = Robolectric.buildActivity(ReadingPdfActivity.class, encrypted).setup().get();
        waitForTicking(() -> "1 / 3".equals(text(reading, IdResources.reader_pdftextView_seekbar2)));
        idleFor(500);
        ViewPager pager = reading.findViewById(IdResources.pager);
        View page = ((PdfPagerAdapter) pager.getAdapter()).getFragment(0).getView();
        // The first page's progress bar stays visible in this reader, because no page is ever
        // shown.
        assertEquals(View.VISIBLE, page.findViewById(IdResources.reader_pdf_fragment_progressbar).getVisibility());
    }

    @Test
    public void pageThatCannotBeDecryptedGetsItsOwnFileNotThePageBefore() throws Exception {
        Book rain = download("102");
        // Removing the encrypted second page makes its decryption fail, while pages 1 and 3 stay
        // in place.
        assertTrue(new File(rain.getFile(), "p2.pdf").delete());
        ReadingPdfActivity reader = Robolectric.buildActivity(ReadingPdfActivity.class, open(rain).setClass(host, ReadingPdfActivity.class)).setup().get();
        waitForTicking(() -> "1 / 3".equals(text(reader, IdResources.reader_pdftextView_seekbar2)));
        Fragment second = ((PdfPagerAdapter) ((ViewPager) reader.findViewById(IdResources.pager)).getAdapter()).getFragment(1);
        // The failed page must fall back to the path of its own encrypted file, not to the
        // decrypted file of page 1.
        assertEquals(new File(rain.getFile(), "p2.pdf").getAbsolutePath(), second.getArguments().getString("someMessage"));
    }

    @Test
    public void bookmarkDialogThatTheSystemReCreatesClosesWithoutACrash() throws Exception {
        ReaderPdfActivity reader = Robolectric.buildActivity(ReaderPdfActivity.class, open(download("102"))).setup().get();
        waitForPage(reader, 0);
        FragmentManager manager = reader.getSupportFragmentManager();
        // As the system re-creates a dialog that was showing: from its class name alone.
        DialogFragment dialog = (DialogFragment) manager.getFragmentFactory().instantiate(reader.getClassLoader(), ReaderPdfTocFragment.class.getName());
        dialog.show(manager, "");
        idleFor(100);
        // The dialog must have dismissed itself instead of throwing, so it is no longer among the
        // manager's fragments.
        assertFalse(manager.getFragments().contains(dialog));
    }

    @Test
    public void bookWithoutItsPageListShowsAnErrorAndClosesInBothReaders() throws Exception {
        Book rain = download("102");
        // Without metadata.json neither reader has a page list, and each must finish itself.
        assertTrue(new File(rain.getFile(), "metadata.json").delete());
        // As on a runtime whose null dereferences carry no message.
        HotSpotDiagnosticMXBean vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // Turns off helpful NullPointerException messages, so any such exception thrown while
        // loading has a null getMessage(). The finally block restores the flag for later tests in
        // the same JVM.
        vm.setVMOption("ShowCodeDetailsInExceptionMessages", "false");
        try {
            ReaderPdfActivity reader = Robolectric.buildActivity(ReaderPdfActivity.class, open(rain)).setup().get();
            waitForTicking(reader::isFinishing);
            Intent encrypted = open(rain).setClass(host, ReadingPdfActivity.class);
            ReadingPdfActivity reading = Robolectric.buildActivity(ReadingPdfActivity.class, encrypted).setup().get();
            waitForTicking(reading::isFinishing);
        } finally {
            vm.setVMOption("ShowCodeDetailsInExceptionMessages", "true");
        }
    }

    @Test
    public void plainPdfPageLabelShowsThePageTheViewerReportsAgain() throws Exception {
        Intent plain = open(download("104")).setClass(host, ReadingPdfActivity.class);
        ReadingPdfActivity reader = Robolectric.buildActivity(ReadingPdfActivity.class, plain).setup().get();
        waitForTicking(() -> "1 / 2".equals(text(reader, IdResources.reader_pdftextView_seekbar)));
        // A swipe to the second page, which the viewer reports once more (as after a zoom).
        reader.pdfView.jumpTo(1);
        reader.pdfView.jumpTo(1);
        assertEquals("2 / 2", text(reader, IdResources.reader_pdftextView_seekbar));
    }

    /** A library book as the lists give it, downloaded the way a cover tap does it. */
    private Book download(String id) throws Exception {
        // Builds the book from the JSON fields the lists provide (book_id, title "T" plus the id,
        // epub_type "pdf") and downloads it as a cover tap would.
        return TestSupport.download(host, alice, new Book(host, alice, new JSONObject().put("book_id", id).put("title", "T" + id).put("epub_type", "pdf")));
    }

    /** A cover tap on a downloaded book: the reader BookActionHandler starts. */
    private Intent open(Book book) {
        // openBook starts the reader; Robolectric only records the intent, which shadowOf hands
        // back for the test to build the activity.
        new BookActionHandler(host, alice, null).openBook(book, null);
        return shadowOf(host).getNextStartedActivity();
    }

    private static PDFFrameLayout row(ReaderPdfActivity reader) {
        ViewGroup layout = reader.findViewById(IdResources.reader_pdf_pdflayout);
        // Returns null until the MuPDFReaderView has been added as the layout's first child;
        // otherwise it returns the row the viewer has selected.
        return layout.getChildCount() == 0 ? null : (PDFFrameLayout) ((MuPDFReaderView) layout.getChildAt(0)).getSelectedView();
    }

    private static void waitForPage(ReaderPdfActivity reader, int pos) throws Exception {
        // A page counts as shown only when the selected row is at pos and its page layout holds
        // exactly one MuPDFPageView; a row that is still loading or failed does not count.
        waitForTicking(() -> {
            PDFFrameLayout row = row(reader);
            if (row == null || row.getPos() != pos) return false;
            ViewGroup page = row.findViewById(IdResources.reader_pdf_fragment_pdflayout);
            return page.getChildCount() == 1 && page.getChildAt(0) instanceof MuPDFPageView;
        });
    }

    private static ExpandableListView bookmarkList(AppCompatActivity activity) {
        // Assumes the TOC dialog is the activity's first fragment and that its first child
        // fragment is the bookmark tab.
        DialogFragment toc = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Fragment tab = toc.getChildFragmentManager().getFragments().get(0);
        return tab.getView().findViewById(IdResources.reader_fragment_toc_fragment_listview);
    }

    private static SeekBar seekBar(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
