/*
 * Exercises My Library inside BooklistActivity under Robolectric, signed in as the alice() account
 * against StubServer. It covers the tabs and user collections, the sort and filter menus together
 * with BookListController's static helpers, adding, reordering and deleting books in a collection,
 * and importing PDF or EPUB files opened with the app. setUp starts the server, grants storage
 * writes and marks the account signed in. openMyLibrary then launches the home, waits for the
 * four-book library and switches to My Library. The helpers library, pager, page and grid look
 * views up again on every call from the fragment tagged current_fragment, so they follow whichever
 * tab and page are shown at that moment.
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
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.IdResources;
import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.StringIds;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Fragments.BooklistMyLibraryFragment;
import com.bramelia.android.booklist.Fragments.CustomListDialogFragment;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.common.Views.CoverImageView;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.bramelia.android.util.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Issue 6: My Library (tabs and collections, filter and sort, curating a collection, importing a
 * file) as BooklistActivity opens it, against the stand-in server as reader.alice (library
 * 101-104, 104 borrowed).
 */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account alice = alice();
    /**
     * Set by openMyLibrary or by the restart test. Every view helper reads through it, so none of
     * them works before it is set.
     */
    private BooklistActivity home;

    @Before
    public void setUp() throws Exception {
        startServer();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        keepSignedIn(alice);
    }

    /** The home as the launcher (or a file opened with the app) opens it, then its My Library. */
    private void openMyLibrary(Intent launch) throws InterruptedException {
        // Each call builds a new home and replaces the field, so helpers called afterwards act on
        // the latest one.
        home = homeAfterSplash(launch);
        waitFor(() -> home.books != null && home.books.size() == 4);
        navigate(home, IdResources.navigation_mylibrary);
        idle();
    }

    private void openMyLibrary() throws InterruptedException {
        openMyLibrary(new Intent(app, SplashScreenActivity.class));
    }

    private View library() {
        // Looked up on each call, so after navigation it returns whatever screen the home shows at
        // that moment.
        return home.getSupportFragmentManager().findFragmentByTag("current_fragment").getView();
    }

    private ViewPager pager() {
        return library().findViewById(IdResources.booklist_mylibrary_fragment_viewpager);
    }

    private ArrayList<String> tabs() {
        TabLayout strip = library().findViewById(IdResources.tabs);
        ArrayList<String> out = new ArrayList<>();
        // String.valueOf turns a tab without text into "null" instead of failing.
        for (int i = 0; i < strip.getTabCount(); i++) out.add(String.valueOf(strip.getTabAt(i).getText()));
        return out;
    }

    /** The page of the tab shown. */
    private BooklistMyLibraryFragment page() {
        idle();
        // The pager keeps more than one page fragment alive. The shown one is the fragment that
        // has a view and whose FRAGMENT_TAG_NUMBER argument equals the pager's current item. The
        // idle above lets a tab switch attach its page first.
        for (Fragment f : home.getSupportFragmentManager().findFragmentByTag("current_fragment").getChildFragmentManager().getFragments()) {
            if (f instanceof BooklistMyLibraryFragment && f.getView() != null
                    && f.getArguments().getInt("FRAGMENT_TAG_NUMBER") == pager().getCurrentItem()) {
                return (BooklistMyLibraryFragment) f;
            }
        }
        throw new AssertionError("no page for tab " + pager().getCurrentItem());
    }

    private RecyclerView grid() {
        RecyclerView grid = page().getView().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_recyclerview);
        // An exact 1000 by 2000 measure and layout gives the grid laid-out children to read. It
        // also gives real cell bounds, which press and the drag events use as coordinates.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        return grid;
    }

    private ArrayList<String> titles() {
        return TestSupport.titles(grid());
    }

    private void menu(int item) {
        toolbarAction(home, item);
        idle();
    }

    /** The new-collection dialog from the toolbar, with a name typed in and confirmed. */
    private void addCollection(String name) {
        menu(IdResources.booklist_mylibrary_menu_addtab);
        // The dialog's only EditText is found by type. The positive button is clicked even for an
        // empty or duplicate name, so the refusal paths are reached.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String snackbar(View root) {
        TextView text = root.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is showing, so a missing message fails as a mismatch instead of
        // throwing.
        return text == null ? null : text.getText().toString();
    }

    // Job 1: tabs and collections ////////////

    @Test
    public void tabsSplitTheLibraryAndCollectionsAreAddedCheckedAndRemoved() throws Exception {
        openMyLibrary();
        // The one-time guide of the first visit.
        TextView guide = (TextView) latestPopup().getContentView();
        assertTrue(guide.getText().toString().startsWith(home.getString(StringIds.booklist_mylibrary_guide_title)));
        // The three fixed tabs come first. Purchased holds 101 to 103, and Borrowed holds only
        // 104.
        assertEquals(Arrays.asList("Purchased", "Borrowed", "Imported"), tabs());
        assertEquals(Arrays.asList("The Lighthouse Cat", "Rain Over the Fields", "Counting Boats"), titles());
        pager().setCurrentItem(1);
        assertEquals(Arrays.asList("Notes on Kites"), titles());

        // An empty name, and a name that differs from an existing tab only in case, are each
        // refused with a snackbar and add no tab.
        addCollection("");
        assertEquals(home.getString(StringIds.booklist_mylibrary_addtab_failed_empty), snackbar(library()));
        addCollection("BORROWED");
        assertEquals(home.getString(StringIds.booklist_mylibrary_addtab_failed_exist), snackbar(library()));
        assertEquals(3, tabs().size());
        addCollection("Bedtime stories");
        // The tab label keeps ten characters, so "Bedtime stories" shows as "Bedtime st". The new
        // tab is selected at index 3.
        assertEquals(Arrays.asList("Purchased", "Borrowed", "Imported", "Bedtime st"), tabs());
        assertEquals(3, pager().getCurrentItem());

        // Remove acts on the shown tab, the new collection, after a yes.
        menu(IdResources.booklist_mylibrary_menu_removetab);
        confirmDialog();
        idle();
        assertEquals(Arrays.asList("Purchased", "Borrowed", "Imported"), tabs());

        // Coming back to My Library shows no second guide: the latest pop-up is still the first
        // one.
        navigate(home, IdResources.navigation_mylibrary);
        idle();
        assertEquals(guide, latestPopup().getContentView());

        // Not idled: the reload's answer would hide the bar before it is looked at.
        toolbarAction(home, IdResources.booklist_mylibrary_menu_refresh);
        View progress = library().findViewById(IdResources.booklist_mylibrary_fragment_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Two calls: the first load and the refresh.
        assertEquals(2, StubServer.calls("api.booksapp/api/get_library_synopsis"));
    }

    // Job 2: filter and sort ////////////

    @Test
    public void sortAndFilterApplyToEveryTabAndAreKeptForTheUser() throws Exception {
        openMyLibrary();
        // By title the order is Counting, Rain, The. The author sort puts Rain first instead, so
        // it does not follow the titles.
        menu(IdResources.common_sort_menu_sortby_title);
        assertEquals(Arrays.asList("Counting Boats", "Rain Over the Fields", "The Lighthouse Cat"), titles());
        menu(IdResources.common_sort_menu_sortby_author);
        assertEquals(Arrays.asList("Rain Over the Fields", "Counting Boats", "The Lighthouse Cat"), titles());
        // The chosen sort is stored per user id; sorting by author stores 3.
        assertEquals(3, BookListController.getSort(app, "1001"));
        // Opening the filter menu shows the stored sort as checked. Any sort other than recent,
        // even with no filter, tints the filter icon; the end of the test shows the tint cleared
        // once both are back to their defaults.
        menu(IdResources.common_menu_filter);
        Toolbar toolbar = home.findViewById(IdResources.toolbar);
        assertTrue(toolbar.getMenu().findItem(IdResources.common_sort_menu_sortby_author).isChecked());
        assertNotNull(toolbar.getMenu().findItem(IdResources.common_menu_filter).getIcon().getColorFilter());

        // Category 3 (Motivation); then "Downloaded", on every tab: no book is on the device yet.
        menu(IdResources.common_sort_menu_filterby_motivation);
        // Of the Purchased books, only Counting Boats has category 3.
        assertEquals(Arrays.asList("Counting Boats"), titles());
        menu(IdResources.common_sort_menu_filterby_downloaded);
        assertEquals(new ArrayList<String>(), titles());
        // The filter is not reset by switching tabs: Borrowed is empty as well.
        pager().setCurrentItem(1);
        assertEquals(new ArrayList<String>(), titles());
        menu(IdResources.common_sort_menu_filterby_all);
        menu(IdResources.common_sort_menu_sortby_recent);
        assertEquals(Arrays.asList("Notes on Kites"), titles());
        // With filter all and sort recent, the filter icon's tint is cleared.
        assertNull(toolbar.getMenu().findItem(IdResources.common_menu_filter).getIcon().getColorFilter());
    }

    @Test
    public void filtersAndSortOrdersKeepTheRightBooks() throws Exception {
        openMyLibrary();
        ArrayList<Book> books = home.books;
        // Index 3 is 104, the borrowed book, in the order the library is listed.
        Book kites = books.get(3);
        assertEquals(Arrays.asList(kites), BookListController.filterBorrowed(books));
        assertEquals(3, BookListController.filterPurchased(books).size());
        assertFalse(BookListController.filterPurchased(books).contains(kites));
        assertEquals(Arrays.asList(kites), BookListController.filterByCategory(books, "4"));
        // filterAvailable needs both a stored status and the book's file. Status 2 alone keeps
        // nothing; kites passes only once its file exists.
        assertEquals(0, BookListController.filterAvailable(app, books, alice).size());
        com.bramelia.android.booklist.Services.BookDownloadService.setBookStatus(app, 2, "1001", "104");
        assertEquals(0, BookListController.filterAvailable(app, books, alice).size());
        kites.getFile().getParentFile().mkdirs();
        kites.getFile().createNewFile();
        assertEquals(Arrays.asList(kites), BookListController.filterAvailable(app, books, alice));
        // Recent keeps the list's order; title and author ignore case.
        assertEquals(books, BookListController.sortBy(books, 1));
        // Built from JSON with only id, title and a_name; a_name gives this book the author "zed".
        Book lower = new Book(app, alice, new org.json.JSONObject("{\"book_id\":\"9\",\"title\":\"a kite\",\"a_name\":\"zed\"}"));
        books.add(lower);
        // With "a kite" by "zed" added: sort 2 (title) puts it first, because "a kite" comes
        // before "Counting" when case is ignored. Sort 3 (author) puts it last of five, at index
        // 4.
        assertEquals(lower, BookListController.sortBy(books, 2).get(0));
        assertEquals(lower, BookListController.sortBy(books, 3).get(4));
        // Category ids map to names through the app's resources; "3" is Motivation.
        assertEquals("Motivation", BookListController.getCategoryName(app, "3"));
    }

    // Job 3: curate a collection ////////////

    /** The add pop-up (a search view) that the collection's button opens. */
    private DialogFragment addPopup() {
        // A collection page's floating button opens the add pop-up as a DialogFragment under the
        // empty tag, which is how it is found again.
        page().getView().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_fab).performClick();
        idle();
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("");
    }

    /** A book picked from the add pop-up. */
    private void addBook(String title) {
        SearchView search = (SearchView) addPopup().getView();
        androidx.cursoradapter.widget.CursorAdapter suggestions = search.getSuggestionsAdapter();
        for (int i = 0; i < suggestions.getCount(); i++) {
            View row = suggestions.getView(i, null, new android.widget.FrameLayout(home));
            if (title.equals(((TextView) row.findViewById(IdResources.search_item_textView_title)).getText().toString())) {
                // Clicking a suggestion row adds that book to the shown collection; the idle lets
                // the grid update.
                row.findViewById(IdResources.search_item_layout_root).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    private int offered() {
        DialogFragment popup = addPopup();
        // Counts the books offered, then dismisses the pop-up, so the next addPopup opens a new
        // one.
        int count = ((SearchView) popup.getView()).getSuggestionsAdapter().getCount();
        popup.dismiss();
        idle();
        return count;
    }

    private static void drag(RecyclerView grid, DragEvent... steps) {
        // Every event goes to the grid in order; the looper then runs once so the adapter's moves
        // are applied.
        for (DragEvent step : steps) grid.dispatchDragEvent(step);
        idle();
    }

    /** A long press on the book's cell; it starts a drag whose state (the local state of its events) this returns. */
    private Object press(RecyclerView grid, String title) {
        View cell = grid.getChildAt(titles().indexOf(title));
        // The down and cancel touches around the long click give the grid a touch point 5 px
        // inside the cell. The long click itself starts the drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.getLeft() + 5, cell.getTop() + 5, 0));
        cell.findViewById(IdResources.booklist_item_container).performLongClick();
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, cell.getLeft() + 5, cell.getTop() + 5, 0));
        // The state the drag events carry is built here by reflection from the nested DragState.
        // Its constructor takes the cell's stable item id, two fixed points and an empty PointF,
        // in that order.
        Object state = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        "com.bramelia.android.dragsort.DragSortAdapter$DragState"),
                ReflectionHelpers.ClassParameter.from(long.class, grid.getChildItemId(cell)),
                ReflectionHelpers.ClassParameter.from(android.graphics.Point.class, new android.graphics.Point(10, 10)),
                ReflectionHelpers.ClassParameter.from(android.graphics.Point.class, new android.graphics.Point(5, 5)),
                ReflectionHelpers.ClassParameter.from(PointF.class, new PointF()));
        return state;
    }

    private static DragEvent event(int action, float x, float y, Object state) {
        // The local state is the only payload: there is no clip data and no description.
        return DragEvent.obtain(action, x, y, 0, 0, 0, state, null, null, null, null, false);
    }

    @Test
    public void collectionTakesBooksFromThePopUpKeepsADraggedOrderAndDeletesASelection() throws Exception {
        openMyLibrary();
        addCollection("Bedtime");
        // A user collection, unlike the fixed tabs, shows the add button.
        assertEquals(View.VISIBLE, page().getView().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_fab).getVisibility());
        // A new, empty collection is offered all four library books.
        assertEquals(4, offered());
        addBook("Notes on Kites");
        addBook("The Lighthouse Cat");
        // Books already in the collection are not offered: after two additions, only the other two
        // remain.
        assertEquals(2, offered());
        addBook("Rain Over the Fields");
        // Books appear in the order they were added.
        assertEquals(Arrays.asList("Notes on Kites", "The Lighthouse Cat", "Rain Over the Fields"), titles());

        // The cat dragged over the kites' cell and dropped there.
        RecyclerView grid = grid();
        View kites = grid.getChildAt(0);
        // The cat is at index 1 and kites at 0. Dropping at a point 5 px inside the kites' cell
        // moves the cat to index 0 and shifts kites down one.
        Object state = press(grid, "The Lighthouse Cat");
        drag(grid, event(DragEvent.ACTION_DRAG_STARTED, 0, 0, state), event(DragEvent.ACTION_DRAG_LOCATION, kites.getLeft() + 5, kites.getTop() + 5, state),
                event(DragEvent.ACTION_DROP, kites.getLeft() + 5, kites.getTop() + 5, state), event(DragEvent.ACTION_DRAG_ENDED, 0, 0, state));
        assertEquals(Arrays.asList("The Lighthouse Cat", "Notes on Kites", "Rain Over the Fields"), titles());
        // Switching away and back rebuilds the page, and the order survives, so the dragged order
        // is kept.
        pager().setCurrentItem(0);
        pager().setCurrentItem(3);
        assertEquals(Arrays.asList("The Lighthouse Cat", "Notes on Kites", "Rain Over the Fields"), titles());

        // A long press dropped where it began selects the book, a tap selects another; delete removes them after a yes.
        grid = grid();
        state = press(grid, "Notes on Kites");
        // No DRAG_LOCATION event is sent here, so the drop moves nothing.
        drag(grid, event(DragEvent.ACTION_DRAG_STARTED, 0, 0, state), event(DragEvent.ACTION_DROP, 0, 0, state),
                event(DragEvent.ACTION_DRAG_ENDED, 0, 0, state));
        // Index 2 is Rain Over the Fields, the second selection.
        grid().getChildAt(2).findViewById(IdResources.booklist_item_container).performClick();
        // Selection mode puts a delete action into the window, so it is found from the decor view.
        View delete = home.getWindow().getDecorView().findViewById(IdResources.booklist_mylibrary_selectmode_menu_delete);
        assertNotNull(delete);
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message names the count, here 2.
        assertTrue(message(confirm).contains(" 2 "));
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("The Lighthouse Cat"), titles());
    }

    // Job 4: import a file opened with the app ////////////

    /** A file as the user keeps it on the device: a book file that the stand-in server serves, or other bytes. */
    private static Uri file(String name, byte[] bytes) throws Exception {
        // Written under external storage's Download folder and returned as a file Uri, the form an
        // ACTION_VIEW launch carries.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static byte[] served(String name) throws Exception {
        // The bytes come from StubServer through URL, so the imports work on real PDF and EPUB
        // content.
        try (InputStream in = new URL("https://files.ebookshop.example/books/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    private void openWith(Uri file) throws InterruptedException {
        openMyLibrary(new Intent(Intent.ACTION_VIEW, file));
        // Tab 2 is Imported.
        pager().setCurrentItem(2);
    }

    @Test
    public void pdfOrEpubOpenedWithTheAppLandsInTheImportTabAndOpensInItsReader() throws Exception {
        openWith(file("Notes_on-kites.pdf", served("104.pdf")));
        assertEquals("Book has been successfully added to My Library.", ShadowToast.getTextOfLatestToast());
        // The PDF is listed as "Notes on kites", which matches its file name with "_" and "-" read
        // as spaces, not the library's title for 104.
        assertEquals(Arrays.asList("Notes on kites"), titles());
        grid().getChildAt(0).findViewById(IdResources.booklist_item_container).performClick();
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadingPdfActivity.class.getName(), reader.getComponent().getClassName());
        // A PDF opens in ReadingPdfActivity, and its stored copy exists on disk.
        assertTrue(bookOf(reader).getFile().isFile());

        openWith(file("market.epub", served("105.epub")));
        // The EPUB is listed by its own title after the PDF. Its stored file is a folder holding
        // the unpacked content, with OEBPS/content.opf inside.
        assertEquals(Arrays.asList("Notes on kites", "The Night Market"), titles());
        grid().getChildAt(1).findViewById(IdResources.booklist_item_container).performClick();
        reader = shadowOf(home).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        Book market = bookOf(reader);
        assertEquals("Mira Hollis", market.getAuthor());
        assertTrue(new File(market.getFile(), "OEBPS/content.opf").isFile());
    }

    @Test
    public void gifCoverIsSavedAndShownInPlaceOfItsTitle() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // A local JDK HttpServer on a free port, from port 0, answers every path with the same 20
        // by 30 GIF.
        HttpServer covers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        covers.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            exchange.sendResponseHeaders(200, gif.size());
            exchange.getResponseBody().write(gif.toByteArray());
            exchange.close();
        });
        covers.start();
        try {
            File coverFile = new File(AppUtils.getExternalAppDir(app), "g1");
            // Only id, title, author, cover address, format "epub", the "N" flag and the cover
            // file are given; every other field is null.
            Book book = new Book("g1", "Tides", "Mira Hollis", null, null, null, null, "http://127.0.0.1:" + covers.getAddress().getPort() + "/g1.gif",
                    null, null, null, null, "epub", null, "N", null, coverFile);
            TextView label = new TextView(app);
            new CoverImageView(app).loadCover(book, label, CoverImageView.TYPE_STILL_3);
            // The title label is hidden once the cover has loaded, and the saved file has exactly
            // the served GIF's length.
            waitFor(() -> label.getVisibility() == View.GONE);
            assertEquals(gif.size(), coverFile.length());
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            covers.stop(0);
        }
    }

    @Test
    public void fileOfAnotherTypeOrUnreadableIsRefused() throws Exception {
        // A real PDF's bytes under a final .txt extension are refused, so the extension counts,
        // not only the content.
        openWith(file("kites.pdf.txt", served("104.pdf")));
        assertEquals("Failed to add book. Book might be corrupted.", ShadowToast.getTextOfLatestToast());
        // The right extension with bytes that are neither a PDF nor a ZIP is refused with the same
        // message.
        openWith(file("broken.pdf", "not a pdf".getBytes()));
        assertEquals("Failed to add book. Book might be corrupted.", ShadowToast.getTextOfLatestToast());
        openWith(file("broken.epub", "not a zip".getBytes()));
        assertEquals("Failed to add book. Book might be corrupted.", ShadowToast.getTextOfLatestToast());
        // None of the three files reached the Imported tab.
        assertEquals(new ArrayList<String>(), titles());
    }

    @Test
    public void leavingMyLibraryTakesItsPagesAlong() throws Exception {
        openMyLibrary();
        navigate(home, IdResources.navigation_home);
        idle();
        // Leaving My Library removes its page fragments from the activity.
        assertNull(findFragment(home, BooklistMyLibraryFragment.class));
    }

    @Test
    public void removingABookKeepsTheTabsSort() throws Exception {
        openMyLibrary();
        // Storage is registered only now, since setUp in this class does not register it; the
        // download helper then saves books.get(2), Counting Boats.
        registerStorage();
        download(home, alice, home.books.get(2));
        menu(IdResources.common_sort_menu_sortby_title);
        grid().getChildAt(0).findViewById(IdResources.booklist_item_imageView_options).performClick();
        idle();
        popupList().performItemClick(null, popupItemIds().indexOf(IdResources.booklist_item_menu_remove), 0);
        confirmDialog();
        idle();
        // Under the title sort Counting Boats comes first. Removing its downloaded copy leaves the
        // grid in the same title order.
        assertEquals(Arrays.asList("Counting Boats", "Rain Over the Fields", "The Lighthouse Cat"), titles());
    }

    @Test
    public void addPopUpShownAtARestartClosesWithoutItsCollection() throws Exception {
        // Built through an ActivityController rather than homeAfterSplash, so that the activity
        // can be recreated.
        ActivityController<BooklistActivity> controller = Robolectric.buildActivity(BooklistActivity.class,
                afterSplash(new Intent(app, SplashScreenActivity.class))).setup();
        home = controller.get();
        waitFor(() -> home.books != null && home.books.size() == 4);
        navigate(home, IdResources.navigation_mylibrary);
        idle();
        addCollection("Bedtime");
        addPopup();
        controller.recreate();
        idle();
        // After the restart no CustomListDialogFragment remains, so the add pop-up does not come
        // back without its collection page.
        assertNull(findFragment(controller.get(), CustomListDialogFragment.class));
    }
}
