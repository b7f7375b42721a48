/*
 * Exercises the reader's tools on books downloaded and opened with EpubReaderTest's helpers: the
 * contents dialog, bookmarks, highlights and notes, text settings, search, the end page, links,
 * images and pop-up pages. The test plays the page script's side by calling the page's Java bridge
 * with the text and JSON the script would send. It checks what the reader asks of the script
 * through the last evaluated script. Saved state is read back through reader.bookModel by
 * username, so tests can check both what is kept and that it stays with one user and one book. The
 * private helpers at the end open dialogs, find their fragments, rows and pop-ups, and idle the
 * looper after each action.
 */
package com.bramelia.android.reader;

import static com.bramelia.android.TestSupport.*;
import static com.bramelia.android.reader.EpubReaderTest.bridge;
import static com.bramelia.android.reader.EpubReaderTest.download;
import static com.bramelia.android.reader.EpubReaderTest.fixedBridge;
import static com.bramelia.android.reader.EpubReaderTest.fragment;
import static com.bramelia.android.reader.EpubReaderTest.lastScript;
import static com.bramelia.android.reader.EpubReaderTest.layOut;
import static com.bramelia.android.reader.EpubReaderTest.loaded;
import static com.bramelia.android.reader.EpubReaderTest.next;
import static com.bramelia.android.reader.EpubReaderTest.openReader;
import static com.bramelia.android.reader.EpubReaderTest.page;
import static com.bramelia.android.reader.EpubReaderTest.seek;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.ColorIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.R;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.ReviewActivity;
import com.bramelia.android.booklist.catalog.BookImporter;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.common.Views.ZoomableFrameLayout;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderImageActivity;
import com.bramelia.android.reader.Activities.ReaderPopupWebActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;
import com.bramelia.android.reader.dialogs.FontSettingsFragment;
import com.bramelia.android.reader.dialogs.NoteFragment;
import com.bramelia.android.reader.dialogs.ReaderFragment;
import com.bramelia.android.reader.dialogs.ReaderTocFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.bramelia.android.util.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Issue 10: the EPUB reader's tools, on the books as the app downloads and opens them (see
 * EpubReaderTest). The page script's replies are played through the page's Java bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderToolsTest {

    /**
     * Launcher activity that downloads and opening go through.
     */
    private Activity host;
    /**
     * Account whose username scopes bookmarks, highlights and settings.
     */
    private Account alice;

    @Before
    public void setUp() throws Exception {
        host = startHost();
        alice = signIn(host, "reader.alice", "alice1234");
    }

    @Test
    public void contentsListChaptersBookmarksAndNotesAndATapGoesThere() throws Exception {
        // Chapter 0 is laid out as four pages, and two taps reach its third page (index 2). The
        // bookmark and highlight reported next are saved at that place.
        ReaderActivity reader = read("101");
        ReaderWebView web = page(reader, 0);
        layOut(web, 4);
        next(reader);
        next(reader);
        // What the page script reports for a bookmark and a highlight on the third page of chapter 1.
        bridge(web).bookmark("Old Tomas kept the lighthouse on the point.");
        bridge(web).onAfterHighlight("His cat, Pepper", 7L, "[{\"id\":7}]");
        // The highlight opens a note. Both it and the bookmark must exist before the note is
        // dismissed.
        waitForTicking(() -> note(reader) != null && bookmarks(reader).size() == 1);
        note(reader).dismiss();
        // The reader moves to chapter 2 first, so each tap in the contents must move the pager
        // back.
        seek(reader, 2);

        ExpandableListView chapters = contents(reader, 0);
        assertEquals(3, chapters.getExpandableListAdapter().getGroupCount());
        assertEquals("The Long Night", rowText(chapters, 1, IdResources.reader_fragment_toc_fragment_item_textView_title));
        // Tapping chapter row 1 moves to pager item 1 and closes the contents dialog.
        chapters.performItemClick(null, 1, 1);
        idleFor(500);
        assertEquals(1, reader.pager.getCurrentItem());
        assertNull(findFragment(reader, ReaderTocFragment.class));

        ExpandableListView bookmarks = contents(reader, 1);
        assertEquals("Old Tomas kept the lighthouse on the point.", rowText(bookmarks, 0, IdResources.reader_fragment_toc_fragment_item_textView_title));
        // The bookmark returns to chapter 0. Once that chapter is laid out, the reader jumps
        // without animation to the saved third page, index 2.
        bookmarks.performItemClick(null, 0, 0);
        idleFor(500);
        assertEquals(0, reader.pager.getCurrentItem());
        layOut(web = page(reader, 0), 4);
        assertEquals("ReaderPage.goToPage(2, false);", lastScript(web));

        seek(reader, 2);
        ExpandableListView notes = contents(reader, 2);
        assertEquals("His cat, Pepper", rowText(notes, 0, IdResources.reader_fragment_toc_fragment_highlightitem_label));
        // A note row goes to its highlight's chapter, here item 0.
        notes.performItemClick(null, 0, 0);
        idleFor(500);
        assertEquals(0, reader.pager.getCurrentItem());
    }

    @Test
    public void pagesAreBookmarkedAndUnbookmarkedInBothKindsOfBook() throws Exception {
        ReaderActivity reader = read("101");
        ReaderWebView web = page(reader, 0);
        // Three pages and one tap give page 1 of 3.
        layOut(web, 3);
        next(reader);
        View mark = fragment(reader, 0).getView().findViewById(IdResources.reader_fragment_reflowable_layout_bookmark);
        // The reader does not save yet. It asks the script to send back the visible text through
        // the bridge.
        mark.performClick();
        assertTrue(lastScript(web).endsWith("window.JSInterface.bookmark(getVisibleText());"));
        String shown = "His cat, Pepper, climbed the hundred steps with him every night.";
        bridge(web).bookmark(shown);
        waitForTicking(() -> bookmarks(reader).size() == 1);
        Bookmark saved = bookmarks(reader).get(0);
        // The label keeps the first 60 characters, pos is the chapter index, and percent is 1 / 3
        // for page 1 of 3.
        assertEquals(shown.substring(0, 60), saved.label);
        assertEquals(0, saved.pos);
        assertEquals(1 / 3f, saved.percent, 0.001f);
        View icon = fragment(reader, 0).getView().findViewById(IdResources.reader_fragment_reflowable_imageView_bookmark);
        waitForTicking(() -> icon.getVisibility() == View.VISIBLE);
        // With the page already bookmarked, a second click removes the bookmark.
        mark.performClick();
        assertTrue(bookmarks(reader).isEmpty());

        ReaderActivity fixed = read("103");
        web = page(fixed, 0);
        View fixedMark = fragment(fixed, 0).getView().findViewById(IdResources.reader_fragment_fixed_layout_bookmark);
        fixedMark.performClick();
        // A fixed page sends its whole body text.
        assertEquals("window.JSInterface.bookmark(document.body.innerText);", lastScript(web));
        // Whitespace-only text falls back to a label of "Page 1".
        fixedBridge(web).bookmark(" ");
        waitForTicking(() -> bookmarks(fixed).size() == 1);
        assertEquals("Page 1", bookmarks(fixed).get(0).label);
        fixedMark.performClick();
        assertTrue(bookmarks(fixed).isEmpty());
    }

    @Test
    public void selectionIsHighlightedColouredNotedRemovedCopiedAndShared() throws Exception {
        ReaderActivity reader = read("103");
        ReaderWebView web = page(reader, 0);
        // The floating action mode the page shows for a selection. Its add-note item asks the
        // script to highlight the selection.
        ActionMode mode = web.startActionMode(null, ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(IdResources.reader_note_menu_addnote, 0);
        assertEquals("ReaderPage.highlightSelection();", lastScript(web));
        ReaderFragment.ReaderJsInterface script = fixedBridge(web);
        // The script's reply (text, id and the highlights as JSON) opens a note showing the
        // selected text.
        script.onAfterHighlight("One red boat.", 42L, "[{\"id\":42}]");
        waitForTicking(() -> note(reader) != null);
        NoteFragment note = note(reader);
        assertEquals("One red boat.", ((TextView) note.getView().findViewById(IdResources.reader_fragment_note_textview)).getText().toString());
        ((EditText) note.getView().findViewById(IdResources.reader_fragment_note_edittext)).setText("Count them");
        // Blue in the note's menu asks the script to recolour the last highlight with the hex
        // colour.
        highlightMenu(note).findViewById(IdResources.reader_highlight_menu_blue).performClick();
        assertEquals("changeColorLastSelectedHighlight('#90caf9');", lastScript(web));
        // Dismissing the note saves its text and colour with the highlight.
        note.dismiss();
        idleFor(100);
        Highlight saved = reader.bookModel.loadHighlights(reader, alice.username).get(0);
        assertEquals("Count them", saved.text);
        assertEquals(ColorIds.reader_highlight_blue, saved.color);
        // The JSON from a change is stored as given, and the script gets it back unchanged on
        // reload.
        script.onHighlightChanged(42L, "[{\"id\":42,\"color\":\"#90CAF9\"}]");
        idleFor(100);
        assertEquals("[{\"id\":42,\"color\":\"#90CAF9\"}]", script.onLoadHighlightFromJSON());

        // Selecting an existing highlight opens its note again.
        script.onSelectHighlight(42L);
        idleFor(100);
        highlightMenu(note(reader)).findViewById(IdResources.reader_highlight_menu_remove).performClick();
        assertEquals("removeLastSelectedHighlight();", lastScript(web));
        // The script confirms removal with an empty list, and the stored highlight is gone.
        script.onHighlightRemoved(42L, "[]");
        idleFor(100);
        assertTrue(reader.bookModel.loadHighlights(reader, alice.username).isEmpty());

        // Only the part before the newline reaches the clipboard.
        script.onTextCopy("Two blue boats.\nThree");
        idleFor(100);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Two blue boats.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A share target is registered so that the text/plain send intent resolves.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "org.example.share";
        sharer.activityInfo.name = "Share";
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(send, sharer);
        script.onTextShare("Two blue boats.\nThree");
        idleFor(100);
        // Sharing sends the same first line as the extra text.
        assertEquals("Two blue boats.", shadowOf(reader).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarksAndHighlightsAreKeptPerUserAndBook() throws Exception {
        Book book = download(host, alice, "101");
        ActivityController<ReaderActivity> first = openReader(host, alice, book);
        ReaderWebView web = page(first.get(), 0);
        layOut(web, 3);
        bridge(web).bookmark("Old Tomas kept the lighthouse on the point.");
        bridge(web).onAfterHighlight("His cat", 9L, "[{\"id\":9}]");
        // The note opened by the highlight must exist before it is dismissed and the reader
        // closed.
        waitForTicking(() -> note(first.get()) != null && bookmarks(first.get()).size() == 1);
        note(first.get()).dismiss();
        first.pause().stop().destroy();

        ReaderActivity again = openReader(host, alice, book).get();
        layOut(web = page(again, 0), 3);
        // Reopened for the same user and book, the bookmark icon shows on chapter 0 and the
        // highlight JSON is handed back to the script.
        assertEquals(View.VISIBLE, fragment(again, 0).getView().findViewById(IdResources.reader_fragment_reflowable_imageView_bookmark).getVisibility());
        assertEquals("[{\"id\":9}]", bridge(web).onLoadHighlightFromJSON());

        Account bob = signIn(host, "reader.bob", "bob12345");
        ReaderActivity bobs = openReader(host, bob, download(host, bob, "101")).get();
        layOut(web = page(bobs, 0), 3);
        // Bob sees no bookmark and gets an empty string when he has no highlights.
        assertEquals(View.INVISIBLE, fragment(bobs, 0).getView().findViewById(IdResources.reader_fragment_reflowable_imageView_bookmark).getVisibility());
        assertEquals("", bridge(web).onLoadHighlightFromJSON());
        // Alice's other book has no bookmarks, so bookmarks are also kept per book.
        assertTrue(read("103").bookModel.loadBookmarks(host, alice.username).isEmpty());
    }

    @Test
    public void textSettingsAreSavedAndAppliedAtOnce() throws Exception {
        ReaderActivity reader = read("101");
        page(reader, 0);
        Toolbar toolbar = reader.findViewById(R.id.reader_toolbar);
        // Search is hidden for this reflowable book and shown for the fixed one.
        assertFalse(toolbar.getMenu().findItem(R.id.reader_menu_search).isVisible());
        View settings = textSettings(reader);
        select(settings, IdResources.reader_fragment_font_spinner_face, 1);
        // Face position 1 gives serif. page() reloads the chapter, so the new style shows in the
        // loaded data.
        assertTrue(loaded(page(reader, 0)).contains("font-family: serif"));
        select(settings, IdResources.reader_fragment_font_spinner_align, 1);
        // Progress 12 gives 150 %. Together with 0 → 30 and 27 → 300 in the next test, these
        // points fit 30 + 10 × progress.
        drag(settings, IdResources.reader_fragment_font_seekBar_size, 12);
        assertEquals("150 %", text(settings, IdResources.reader_fragment_font_textView_size));
        // Spacing progress 2 gives a line height of 1.5.
        drag(settings, IdResources.reader_fragment_font_seekbar_space, 2);
        settings.findViewById(IdResources.reader_fragment_font_button_themeSepia).performClick();
        String page = loaded(page(reader, 0));
        assertTrue(page.contains("font-size: 150%") && page.contains("text-align: justify") && page.contains("line-height: 1.5")
                && page.contains("color: #5b4636") && page.contains("background-color: #f4ecd8"));
        // Sepia is stored as theme 2.
        assertEquals(2, reader.bookModel.getFontTheme(reader, alice.username));
    }

    @Test
    public void textSizeRunsFrom30To300PercentAndLineSpacingFromAutoTo3() throws Exception {
        ReaderActivity reader = read("101");
        page(reader, 0);
        View settings = textSettings(reader);
        // Progress 0 stores the lowest size, 30.
        drag(settings, IdResources.reader_fragment_font_seekBar_size, 0);
        assertEquals(30, reader.bookModel.getFontSize(reader, alice.username));
        drag(settings, IdResources.reader_fragment_font_seekBar_size, 27);
        assertEquals("300 %", text(settings, IdResources.reader_fragment_font_textView_size));
        // Moving to 5 first makes the later move to 0 a real change.
        drag(settings, IdResources.reader_fragment_font_seekbar_space, 5);
        drag(settings, IdResources.reader_fragment_font_seekbar_space, 0);
        assertEquals("Auto", text(settings, IdResources.reader_fragment_font_textView_space));
        // Auto writes no line-height into the page's CSS at all.
        assertFalse(loaded(page(reader, 0)).contains("line-height"));
        drag(settings, IdResources.reader_fragment_font_seekbar_space, 5);
        // Progress 5 gives the top spacing, 3.
        assertEquals(3f, reader.bookModel.getLineSpacing(reader, alice.username), 0f);

        // A reopened dialog shows the stored values, not its defaults.
        findFragment(reader, FontSettingsFragment.class).dismiss();
        idleFor(100);
        settings = textSettings(reader);
        assertEquals(27, ((SeekBar) settings.findViewById(IdResources.reader_fragment_font_seekBar_size)).getProgress());
        assertEquals("3.0", text(settings, IdResources.reader_fragment_font_textView_space));
    }

    @Test
    public void searchListsMatchesWithSnippetsAndAPickGoesToItsPage() throws Exception {
        ReaderActivity reader = read("103");
        page(reader, 0);
        Toolbar toolbar = reader.findViewById(R.id.reader_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.reader_menu_search).getActionView();
        // The query is submitted. The matches are lower case, so case is not significant.
        search.setQuery("Boats", true);
        CursorAdapter rows = search.getSuggestionsAdapter();
        waitForTicking(() -> rows.getCount() == 2);
        ListView parent = new ListView(reader);
        View row = rows.getView(0, null, parent);
        // 20 characters before the match (here the text's start) and 40 after it (here none are left).
        assertEquals("\n\ntwo\n\ntwo blue boats", text(row, IdResources.reader_search_item_textView_text));
        // Page numbers count from 1, so "2" is pager item 1.
        assertEquals("2", text(row, IdResources.reader_search_item_textView_page));
        assertEquals("3", text(rows.getView(1, null, parent), IdResources.reader_search_item_textView_page));
        row.findViewById(IdResources.reader_search_item_layout_root).performClick();
        idleFor(500);
        assertEquals(1, reader.pager.getCurrentItem());
        // The query is kept until the target page has loaded, then cleared.
        assertEquals("Boats", reader.searchQuery);
        page(reader, 1);
        assertNull(reader.searchQuery);

        // The test goes back to item 0, so a click that moved the pager would show.
        seek(reader, 0);
        search.setIconified(false);
        search.setQuery("kite", true);
        waitForTicking(() -> rows.getCount() == 1 && text(rows.getView(0, null, parent), IdResources.reader_search_item_textView_text).equals("No results"));
        // The same row, drawn again for no results, goes nowhere.
        rows.getView(0, row, parent).findViewById(IdResources.reader_search_item_layout_root).performClick();
        idleFor(500);
        assertEquals(0, reader.pager.getCurrentItem());
    }

    @Test
    public void endPageOffersReviewAndShareAndImportedBooksHaveNone() throws Exception {
        Book book = download(host, alice, "101");
        ReaderActivity reader = openReader(host, alice, book).get();
        page(reader, 0);
        // Position 3 is the end page that follows the three chapters.
        seek(reader, 3);
        View end = fragment(reader, 3).getView();
        assertEquals("T101", text(end, IdResources.reader_fragment_endofbook_titleTextview));
        assertEquals("A101", text(end, IdResources.reader_fragment_endofbook_authorTextview));
        end.findViewById(IdResources.reader_fragment_endofbook_reviewButton).performClick();
        Intent review = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("101", new Gson().fromJson(review.getStringExtra("BOOKLIST_TAG_BOOKLIST_ITEM"), Book.class).getBookId());
        // The review screen gets the book as JSON and is opened with modification turned off.
        assertTrue(review.getBooleanExtra("TAG_NOMODIFY", false));
        end.findViewById(IdResources.reader_fragment_endofbook_shareButton).performClick();
        // Sharing starts a chooser wrapping the send intent, whose subject is the title.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T101", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // An imported book, which the store knows nothing of.
        Book plain = download(host, signIn(host, "reader.bob", "bob12345"), "105");
        File epub = new File(host.getCacheDir(), "night-market.epub");
        // The plain book's files are zipped without its picture, which Robolectric could not
        // decode as a cover.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            for (String name : new String[]{"META-INF/container.xml", "OEBPS/content.opf", "OEBPS/toc.ncx", "OEBPS/chapter1.xhtml", "OEBPS/chapter2.xhtml"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(plain.getFile(), name).toPath()));
            }
        }
        BookImporter.importBook(host, epub.getPath(), alice);
        Book imported = PreferenceUtils.getObjectList(host, new TypeToken<ArrayList<Book>>() {
        }, "BOOKLIST_TAG_TABS" + BookImporter.getImportTab(host).title, alice.username).get(0);
        reader = openReader(host, alice, imported).get();
        // The two chapters give two items and no end page.
        assertEquals(2, reader.pager.getAdapter().getCount());
    }

    @Test
    public void linksGoToTheirChapterOrOutsideAndImagesAndPopUpPagesOpen() throws Exception {
        Book book = download(host, alice, "101");
        ReaderActivity reader = openReader(host, alice, book).get();
        ReaderWebView web = page(reader, 0);
        layOut(web, 1);
        // The image link points at the book's picture file.
        bridge(web).showImage(Uri.fromFile(new File(book.getFile(), "OEBPS/picture.png")).toString());
        idleFor(400);
        Intent image = shadowOf(reader).getNextStartedActivity();
        ReaderImageActivity viewer = Robolectric.buildActivity(ReaderImageActivity.class, image).setup().get();
        // The picture shown is the copy decrypted with the page.
        ImageView picture = viewer.findViewById(IdResources.reader_viewimage_imageView);
        // A width of 120 shows the viewer got the decrypted copy.
        assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        ZoomableFrameLayout zoom = viewer.findViewById(IdResources.reader_viewimage_layout_zoomView);
        // The fingers end twentyfold further apart, yet the scale is 4.
        pinch(zoom, 200, 4000);
        assertEquals(4f, picture.getScaleX(), 0f);
        // A single tap closes the viewer.
        tap(zoom);
        assertTrue(viewer.isFinishing());

        bridge(web).onLinkClick("https://www.example.org/lighthouses");
        idleFor(400);
        // An outside address is handed to another app as the intent's data.
        assertEquals("https://www.example.org/lighthouses", shadowOf(reader).getNextStartedActivity().getDataString());
        // A link to chapter3.xhtml with a fragment moves the pager to its item, 2.
        bridge(web).onLinkClick(Uri.fromFile(new File(book.getFile(), "OEBPS/chapter3.xhtml")) + "#end");
        idleFor(800);
        assertEquals(2, reader.pager.getCurrentItem());

        Book fixed = download(host, alice, "103");
        ReaderActivity fixedReader = openReader(host, alice, fixed).get();
        ReaderWebView fixedPage = page(fixedReader, 0);
        String popUp = Uri.fromFile(new File(fixed.getFile(), "OEBPS/boats-esen.xhtml")).toString();
        // A link to one of the book's own files from a fixed page opens the pop-up activity, which
        // loads that file's URL.
        fixedBridge(fixedPage).onLinkClick(popUp);
        idleFor(100);
        Intent pop = shadowOf(fixedReader).getNextStartedActivity();
        assertEquals(ReaderPopupWebActivity.class.getName(), pop.getComponent().getClassName());
        ReaderPopupWebActivity popUpPage = Robolectric.buildActivity(ReaderPopupWebActivity.class, pop).setup().get();
        idleFor(600);
        assertEquals(popUp, shadowOf((WebView) popUpPage.findViewById(IdResources.reader_popup_webview)).getLastLoadedUrl());
        // close finishes the pop-up.
        popUpPage.close(null);
        assertTrue(popUpPage.isFinishing());
    }

    @Test
    public void noteAndContentsDialogsThatTheSystemReCreatesCloseWithoutACrash() throws Exception {
        ReaderActivity reader = read("101");
        page(reader, 0);
        FragmentManager manager = reader.getSupportFragmentManager();
        for (Class<?> type : new Class<?>[]{NoteFragment.class, ReaderTocFragment.class}) {
            // As the system re-creates a dialog that was showing: from its class name alone.
            DialogFragment dialog = (DialogFragment) manager.getFragmentFactory().instantiate(reader.getClassLoader(), type.getName());
            dialog.show(manager, "");
            idleFor(100);
            assertFalse(manager.getFragments().contains(dialog));
        }
    }

    @Test
    public void aHighlightChangedRightAfterItIsMadeKeepsTheChangeInBothKindsOfBook() throws Exception {
        ReaderActivity reader = read("101");
        ReaderWebView web = page(reader, 0);
        layOut(web, 3);
        // The change arrives before the note appears. The highlight must still be stored once,
        // carrying the changed JSON.
        bridge(web).onAfterHighlight("His cat", 9L, "[{\"id\":9}]");
        bridge(web).onHighlightChanged(9L, "[{\"id\":9,\"color\":\"#90CAF9\"}]");
        waitForTicking(() -> note(reader) != null);
        assertEquals(1, reader.bookModel.loadHighlights(reader, alice.username).size());
        assertEquals("[{\"id\":9,\"color\":\"#90CAF9\"}]", bridge(web).onLoadHighlightFromJSON());

        ReaderActivity fixed = read("103");
        ReaderFragment.ReaderJsInterface script = fixedBridge(page(fixed, 0));
        script.onAfterHighlight("One red boat.", 42L, "[{\"id\":42}]");
        script.onHighlightChanged(42L, "[{\"id\":42,\"color\":\"#90CAF9\"}]");
        waitForTicking(() -> note(fixed) != null);
        assertEquals(1, fixed.bookModel.loadHighlights(fixed, alice.username).size());
        assertEquals("[{\"id\":42,\"color\":\"#90CAF9\"}]", script.onLoadHighlightFromJSON());
    }

    @Test
    public void aLinkNoInstalledAppOpensLeavesTheReaderAsItWas() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // passing silently.
        shadowOf(host.getApplication()).checkActivities(true);
        ReaderActivity reader = read("101");
        ReaderWebView web = page(reader, 0);
        layOut(web, 1);
        // A sip link has no app to open it, and both readers must stay open.
        bridge(web).onLinkClick("sip:desk@example.org");
        idleFor(400);
        ReaderActivity fixed = read("103");
        fixedBridge(page(fixed, 0)).onLinkClick("sip:desk@example.org");
        idleFor(400);
        assertFalse(reader.isFinishing() || fixed.isFinishing());
    }

    /** One of alice's library books, downloaded and opened in the reader. */
    private ReaderActivity read(String id) throws Exception {
        // Opens one of alice's books and returns the reader once its pager is set.
        return openReader(host, alice, download(host, alice, id)).get();
    }

    /** Two fingers moving apart, from this distance to that. */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Pointer index 1, shifted into the action, so that the pointer-down and pointer-up events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, from));
        view.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, from));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps from the starting spread to the final spread.
            view.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10));
        }
        view.dispatchTouchEvent(fingers(t, t + 250, MotionEvent.ACTION_POINTER_UP | second, to));
        view.dispatchTouchEvent(fingers(t, t + 260, MotionEvent.ACTION_UP, to));
    }

    private static MotionEvent fingers(long down, long time, int action, float apart) {
        // DOWN and UP carry one pointer, and every other action carries two.
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x = 160. A spread of 200 puts them at 60 and
            // 260.
            coords[i].x = 160 + (i == 0 ? -apart : apart) / 2;
            coords[i].y = 240;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A 20 ms tap at (20, 20).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    private static View textSettings(ReaderActivity reader) {
        ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu().performIdentifierAction(R.id.reader_menu_textSettings, 0);
        idleFor(100);
        return findFragment(reader, FontSettingsFragment.class).getView();
    }

    private static void select(View settings, int spinner, int position) {
        Spinner view = settings.findViewById(spinner);
        // The reader applies the selection on the looper, so the helper idles 200 ms afterwards.
        view.setSelection(position);
        idleFor(200);
    }

    private static void drag(View settings, int seekBar, int progress) {
        // Sets the seek bar through TestSupport's seekTo, then idles so the change is applied.
        seekTo(settings.findViewById(seekBar), progress);
        idleFor(200);
    }

    private static ArrayList<Bookmark> bookmarks(ReaderActivity reader) {
        // Bookmarks of the reader's own signed-in user.
        return reader.bookModel.loadBookmarks(reader, reader.currentUser.username);
    }

    private static NoteFragment note(ReaderActivity reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            // A NoteFragment without a view is skipped, so a note that is not showing is not
            // returned.
            if (f instanceof NoteFragment && f.getView() != null) return (NoteFragment) f;
        }
        return null;
    }

    /** The note's menu, as its pop-up shows it. */
    private static View highlightMenu(NoteFragment note) {
        // The note's menu button shows a pop-up. Its content is either a ListView or holds one
        // under android.R.id.list, and row 0 holds the colour and remove buttons.
        note.getView().findViewById(IdResources.reader_fragment_note_imagebutton).performClick();
        idleFor(100);
        View content = latestPopup().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        return list.getAdapter().getView(0, null, list);
    }

    /** Opens the contents dialog at a tab (0 chapters, 1 bookmarks, 2 notes) and gives its list. */
    private static ExpandableListView contents(ReaderActivity reader, int tab) {
        // Opens the contents dialog and switches its pager to the tab without animation. The tab's
        // list is found by the child fragment's FRAGMENT_TAG_NUMBER, and the helper returns null
        // if that fragment is not found.
        reader.findViewById(R.id.reader_imageButton_toc).performClick();
        idleFor(100);
        DialogFragment dialog = findFragment(reader, ReaderTocFragment.class);
        ((ViewPager) dialog.getView().findViewById(IdResources.reader_fragment_toc_viewpager)).setCurrentItem(tab, false);
        idleFor(100);
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("FRAGMENT_TAG_NUMBER") == tab) {
                return f.getView().findViewById(IdResources.reader_fragment_toc_fragment_listview);
            }
        }
        return null;
    }

    private static String rowText(ExpandableListView list, int group, int id) {
        // The group view is built fresh from the adapter, not taken from the screen.
        return text(list.getExpandableListAdapter().getGroupView(group, false, null, list), id);
    }
}
