/*
 * Loads and shapes the signed-in account's book list for a list screen. A static menu listener
 * stores each filter and sort choice in preferences under a per-screen tag, and it shows the
 * stored choices as checked menu items. Static helpers filter and sort Book lists and map category
 * ids to names. An instance posts a synopsis request for the account, writes a usable response to
 * a per-user cache file, then parses that file into Books on a background thread and hands them to
 * BookListCallback on the UI thread. If the request returns no data, an existing cache file is
 * loaded instead, and a response carrying a marker text opens ElibActivity.
 */
package com.bramelia.android.booklist.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.AttrIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.ElibActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.HttpPostTask;
import com.bramelia.android.util.PreferenceUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListController {

    /**
     * Must be an Activity by the time books are loaded, because loadBooksAsync casts it to post
     * results to the UI thread. It is also used to read strings, start ElibActivity and build
     * Books.
     */
    protected Context context;
    /**
     * Null until startSynopsisTask runs, and each start replaces it with a new task.
     */
    protected HttpPostTask synopsisTask;
    /**
     * Written only after a response passes the error checks, and read back by readCachedJson. The
     * list shown to the user always comes from this file, never straight from the response.
     */
    protected File cacheFile;
    protected Account account;
    protected String synopsisUrl;
    /**
     * May be null, and every call site checks it before use.
     */
    protected BookListCallback callback;

    /**
     * Receives clicks after the menu listener has updated preferences. onSortItemClick follows a
     * stored filter or sort change. onMenuItemClick covers opening the filter menu and any item
     * the listener does not recognise.
     */
    public interface MenuItemListener{
        public boolean onMenuItemClick(MenuItem item);        
        public boolean onSortItemClick(MenuItem item);        
    }
    
    // Filter codes: 0 = all, 1 = downloaded, other values are category filters. Sort codes: 1 = recent, 2 = title, 3 = author.
    public static Toolbar.OnMenuItemClickListener createMenuListener(final Context context,final String tag,final Toolbar toolbar,final MenuItemListener listener) {
        
        // Creating the listener resets this tag to all books sorted by recent, so a choice saved
        // for the same tag earlier does not carry over to a new listener.
        saveFilter(context, tag, 0);
        saveSort(context, tag, 1);
        
        // Each branch returns the MenuItemListener's result, so that listener decides whether the
        // toolbar treats the click as consumed.
        return new Toolbar.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Opening the filter menu only syncs the check marks to the stored choices before
                // handing off, and it saves nothing.
                if (id == IdResources.common_menu_filter) {
                    int sort = getSort(context, tag);
                    Menu menu = toolbar.getMenu();
                    // getSort never yields 0, so a stored sort code of 1 to 3 always checks
                    // exactly one of these items. Any other code leaves the sort items as they
                    // were.
                    if (sort == 2) {
                        menu.findItem(IdResources.common_sort_menu_sortby_title).setChecked(true);
                    }
                    else if (sort == 3) {
                        menu.findItem(IdResources.common_sort_menu_sortby_author).setChecked(true);
                    }
                    else if (sort == 1) {
                        menu.findItem(IdResources.common_sort_menu_sortby_recent).setChecked(true);
                    }

                    int filter = getFilter(context, tag);
                    // Codes with no case, such as 11, 34 or 42, fall to default and check no
                    // filter item. These cases must stay in step with the saveFilter values below;
                    // for example, the art item saves 28 and case 28 checks art.
                    switch (filter) {
                    case 0:
                        menu.findItem(IdResources.common_sort_menu_filterby_all).setChecked(true);
                        break;
                    case 1:
                        menu.findItem(IdResources.common_sort_menu_filterby_downloaded).setChecked(true);
                        break;
                    case 43:
                        menu.findItem(IdResources.common_sort_menu_filterby_magazine).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(IdResources.common_sort_menu_filterby_teen).setChecked(true);
                        break;
                    case 3:
                        menu.findItem(IdResources.common_sort_menu_filterby_motivation).setChecked(true);
                        break;
                    case 4:
                        menu.findItem(IdResources.common_sort_menu_filterby_accounting).setChecked(true);
                        break;
                    case 5:
                        menu.findItem(IdResources.common_sort_menu_filterby_general_academics).setChecked(true);
                        break;
                    case 6:
                        menu.findItem(IdResources.common_sort_menu_filterby_recipe).setChecked(true);
                        break;
                    case 7:
                        menu.findItem(IdResources.common_sort_menu_filterby_comics).setChecked(true);
                        break;
                    case 8:
                        menu.findItem(IdResources.common_sort_menu_filterby_business).setChecked(true);
                        break;
                    case 9:
                        menu.findItem(IdResources.common_sort_menu_filterby_engineering).setChecked(true);
                        break;
                    case 10:
                        menu.findItem(IdResources.common_sort_menu_filterby_chicklit).setChecked(true);
                        break;
                    case 12:
                        menu.findItem(IdResources.common_sort_menu_filterby_tots).setChecked(true);
                        break;
                    case 13:
                        menu.findItem(IdResources.common_sort_menu_filterby_classics).setChecked(true);
                        break;
                    case 14:
                        menu.findItem(IdResources.common_sort_menu_filterby_family).setChecked(true);
                        break;
                    case 15:
                        menu.findItem(IdResources.common_sort_menu_filterby_finance).setChecked(true);
                        break;
                    case 16:
                        menu.findItem(IdResources.common_sort_menu_filterby_general_novels).setChecked(true);
                        break;
                    case 17:
                        menu.findItem(IdResources.common_sort_menu_filterby_home).setChecked(true);
                        break;
                    case 18:
                        menu.findItem(IdResources.common_sort_menu_filterby_history).setChecked(true);
                        break;
                    case 19:
                        menu.findItem(IdResources.common_sort_menu_filterby_religion).setChecked(true);
                        break;
                    case 20:
                        menu.findItem(IdResources.common_sort_menu_filterby_school).setChecked(true);
                        break;
                    case 21:
                        menu.findItem(IdResources.common_sort_menu_filterby_language).setChecked(true);
                        break;
                    case 22:
                        menu.findItem(IdResources.common_sort_menu_filterby_law).setChecked(true);
                        break;
                    case 23:
                        menu.findItem(IdResources.common_sort_menu_filterby_lifestyle).setChecked(true);
                        break;
                    case 24:
                        menu.findItem(IdResources.common_sort_menu_filterby_romance).setChecked(true);
                        break;
                    case 25:
                        menu.findItem(IdResources.common_sort_menu_filterby_science).setChecked(true);
                        break;
                    case 26:
                        menu.findItem(IdResources.common_sort_menu_filterby_sports).setChecked(true);
                        break;
                    case 27:
                        menu.findItem(IdResources.common_sort_menu_filterby_travel).setChecked(true);
                        break;
                    case 28:
                        menu.findItem(IdResources.common_sort_menu_filterby_art).setChecked(true);
                        break;
                    case 29:
                        menu.findItem(IdResources.common_sort_menu_filterby_indonesian).setChecked(true);
                        break;
                    case 30:
                        menu.findItem(IdResources.common_sort_menu_filterby_autobiography).setChecked(true);
                        break;
                    case 31:
                        menu.findItem(IdResources.common_sort_menu_filterby_politics).setChecked(true);
                        break;
                    case 32:
                        menu.findItem(IdResources.common_sort_menu_filterby_truecrime).setChecked(true);
                        break;
                    case 33:
                        menu.findItem(IdResources.common_sort_menu_filterby_france).setChecked(true);
                        break;
                    case 35:
                        menu.findItem(IdResources.common_sort_menu_filterby_children).setChecked(true);
                        break;
                    case 36:
                        menu.findItem(IdResources.common_sort_menu_filterby_islam).setChecked(true);
                        break;
                    case 37:
                        menu.findItem(IdResources.common_sort_menu_filterby_christianity).setChecked(true);
                        break;
                    case 38:
                        menu.findItem(IdResources.common_sort_menu_filterby_mandarin).setChecked(true);
                        break;
                    case 39:
                        menu.findItem(IdResources.common_sort_menu_filterby_pet).setChecked(true);
                        break;
                    
                    case 40:
                        menu.findItem(IdResources.common_sort_menu_filterby_parenting).setChecked(true);
                        break;
                    case 41:
                        menu.findItem(IdResources.common_sort_menu_filterby_wedding).setChecked(true);
                        break;
                    default:
                        break;
                    
                    }

                    return listener.onMenuItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_all) {
                    saveFilter(context, tag, 0);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_downloaded) {
                    saveFilter(context, tag, 1);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_accounting) {
                    saveFilter(context, tag, 4);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_art) {
                    saveFilter(context, tag, 28);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_autobiography) {
                    saveFilter(context, tag, 30);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_business) {
                    saveFilter(context, tag, 8);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_chicklit) {
                    saveFilter(context, tag, 10);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_children) {
                    saveFilter(context, tag, 35);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_christianity) {
                    saveFilter(context, tag, 37);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_classics) {
                    saveFilter(context, tag, 13);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_comics) {
                    saveFilter(context, tag, 7);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_engineering) {
                    saveFilter(context, tag, 9);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_family) {
                    saveFilter(context, tag, 14);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_finance) {
                    saveFilter(context, tag, 15);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_france) {
                    saveFilter(context, tag, 33);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_general_academics) {
                    saveFilter(context, tag, 5);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_general_novels) {
                    saveFilter(context, tag, 16);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_history) {
                    saveFilter(context, tag, 18);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_home) {
                    saveFilter(context, tag, 17);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_indonesian) {
                    saveFilter(context, tag, 29);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_islam) {
                    saveFilter(context, tag, 36);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_language) {
                    saveFilter(context, tag, 21);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_law) {
                    saveFilter(context, tag, 22);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_lifestyle) {
                    saveFilter(context, tag, 23);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_magazine) {
                    saveFilter(context, tag, 43);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_mandarin) {
                    saveFilter(context, tag, 38);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_motivation) {
                    saveFilter(context, tag, 3);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_parenting) {
                    saveFilter(context, tag, 40);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_pet) {
                    saveFilter(context, tag, 39);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_politics) {
                    saveFilter(context, tag, 31);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_recipe) {
                    saveFilter(context, tag, 6);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_religion) {
                    saveFilter(context, tag, 19);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_romance) {
                    saveFilter(context, tag, 24);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_school) {
                    saveFilter(context, tag, 20);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_science) {
                    saveFilter(context, tag, 25);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_sports) {
                    saveFilter(context, tag, 26);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_teen) {
                    saveFilter(context, tag, 2);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_tots) {
                    saveFilter(context, tag, 12);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_travel) {
                    saveFilter(context, tag, 27);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_truecrime) {
                    saveFilter(context, tag, 32);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_wedding) {
                    saveFilter(context, tag, 41);
                    return listener.onSortItemClick(item);
                }

                else if (id == IdResources.common_sort_menu_sortby_recent) {
                    saveSort(context, tag, 1);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_sortby_title) {
                    saveSort(context, tag, 2);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_sortby_author) {
                    saveSort(context, tag, 3);
                    return listener.onSortItemClick(item);
                }
                else if (id == IdResources.common_sort_menu_filterby_downloaded){
                    saveDownloadedOnly(context, tag, !isDownloadedOnly(context, tag));
                    return listener.onSortItemClick(item);
                }
                
                // Items not matched above, including other toolbar actions, go to the listener
                // unchanged.
                return listener.onMenuItemClick(item);
            }
        };
    }

    /**
     * The instance methods report through this interface. onLoadStarted follows the start of a
     * request, and onSynopsisReceived comes before every response is handled. A load that reaches
     * the cache ends in onBooksLoaded or onLoadFailed.
     */
    public interface BookListCallback {
        public void onLoadStarted();
        public void onBooksLoaded(ArrayList<Book> books);
        public void onLoadFailed(String error);
        public void onSynopsisReceived();
    }

    /**
     * Builds the id-to-name map from two parallel string arrays on every call, and returns null
     * for an id that is not listed. For example, with ids {"7","9"} and names
     * {"Comics","Engineering"}, id "9" returns "Engineering".
     */
    public static String getCategoryName(Context context, String id) {
        String values[] = context.getResources().getStringArray(AttrIds.catagories_en);
        String ids[] = context.getResources().getStringArray(AttrIds.catagories_ids_en);
        Map<String, String> map = buildCategoryMap(values, ids);

        return map.get(id);
    }

    /**
     * Returns null for null input. Otherwise it returns a new list in the same order and leaves
     * the input unchanged. account must be non-null, since its username keys the status lookup.
     */
    public static ArrayList<Book> filterAvailable(Context context,ArrayList<Book> books,Account account) {
        if (books == null) {
            return null;
        }

        ArrayList<Book> filtered = new ArrayList<Book>();

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            // Makes one status lookup per book, keyed by the account's username and the book id,
            // so the cost grows with the list length.
            int status = BookDownloadService.getBookStatus(context, account.username,
                    book.getBookId());
            // status 2: downloaded
            if (book.getBookId().equalsIgnoreCase("zzzzdummy") || (status == 2 && book.getFile().exists() )) {
                filtered.add(book);
            }
        }

        return filtered;
    }
    
    /**
     * Keeps the books whose borrowedTo is anything but the literal text "null". filterPurchased
     * keeps the opposite set, so the two together split the list. getBorrowedTo must not return a
     * Java null, or equals throws.
     */
    public static ArrayList<Book> filterBorrowed(ArrayList<Book> books) {
        if (books == null) {
            return null;
        }

        ArrayList<Book> filtered = new ArrayList<Book>();

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            String borrowedTo = book.getBorrowedTo();
            if (!borrowedTo.equals("null")) {
                filtered.add(books.get(i));
            }
        }
        return filtered;
    }

    public static ArrayList<Book> filterPurchased(ArrayList<Book> books) {

        if (books == null) {
            return null;
        }

        ArrayList<Book> filtered = new ArrayList<Book>();

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            String borrowedTo = book.getBorrowedTo();
            // The match is exact and case-sensitive, so a value of "NULL" counts as borrowed, not
            // purchased.
            if (borrowedTo.equals("null")) {
                filtered.add(books.get(i));
            }
        }
        return filtered;
    }

    /**
     * Returns a sorted copy and leaves the input list unchanged. For codes other than 2 and 3
     * every comparison returns 0, and because Collections.sort is stable, the copy keeps the input
     * order; this is how sort code 1 works.
     */
    public static ArrayList<Book> sortBy(ArrayList<Book> books, final int sortType) {
        if (books == null) {
            return null;
        }

        ArrayList<Book> sorted = new ArrayList<Book>(books);
        Collections.sort(sorted, new Comparator<Book>() {

            @Override
            public int compare(Book book0, Book book1) {
                String key0 = null;
                String key1 = null;

                if (sortType == 3) {
                    key0 = book0.getAuthor();
                    key1 = book1.getAuthor();
                }
                else if (sortType == 2) {
                    key0 = book0.getTitle();
                    key1 = book1.getTitle();
                }
                else {
                    return 0;
                }

                // Case is ignored, so "alpha" sorts before "Beta". Both keys must be non-null for
                // this call.
                return key0.compareToIgnoreCase(key1);
            }
        });

        return sorted;
    }

    /**
     * Keeps books whose source field lists any of the given ids, compared without regard to case.
     * If no ids are passed, nothing matches and the result is empty.
     */
    public static ArrayList<Book> filterByCategory(ArrayList<Book> books, String... sources) {
        if (books == null) {
            return null;
        }

        ArrayList<Book> filtered = new ArrayList<Book>();

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            // Strips quotes and brackets so that array text such as ["7","12"] becomes 7,12, which
            // is then split on commas. Spaces are not trimmed, so "7, 12" yields " 12", which does
            // not match "12".
            String source = book.getSource().replace("\"", "").replace("[", "").replace("]", "");
            String ids[] = source.split(",");
            for (String id : ids) {
                if (containsIgnoreCase(id, sources)) {
                    filtered.add(books.get(i));
                }
            }
        }

        return filtered;
    }

    /**
     * A plain linear scan. A null entry in sources just fails to match, since equalsIgnoreCase
     * returns false for null.
     */
    private static boolean containsIgnoreCase(String key, String[] sources) {
        for (String source : sources) {
            if (key.equalsIgnoreCase(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs entries by index, so ids must be at least as long as values or the loop throws. If an
     * id repeats, the name that comes last is kept.
     */
    private static Map<String, String> buildCategoryMap(String[] values, String[] ids) {
        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < values.length; i++) {
            map.put(ids[i], values[i]);
        }

        return map;
    }

    /**
     * Preferences are addressed by a fixed key plus the caller's tag, so each list screen keeps
     * its own filter, sort and downloaded-only setting.
     */
    public static int getFilter(Context context, String tag) {
        return PreferenceUtils.getInt(context, "BOOKLIST_TAG_FILTER", tag);
    }

    public static void saveFilter(Context context, String tag, int type) {
        PreferenceUtils.putInt(context, type, "BOOKLIST_TAG_FILTER", tag);
    }

    public static void saveSort(Context context, String tag, int type) {
        PreferenceUtils.putInt(context, type, "BOOKLIST_TAG_SORT", tag);
    }

    /**
     * A value of 0 is read as 1, so an unset or zero sort code behaves as sort by recent.
     */
    public static int getSort(Context context, String tag) {
        int sort = PreferenceUtils.getInt(context, "BOOKLIST_TAG_SORT", tag);
        if (sort == 0) {
            sort = 1;
        }
        return sort;
    }

    public static boolean isDownloadedOnly(Context context, String tag) {
        return PreferenceUtils.getBoolean(context, "BOOKLIST_TAG_DOWNLOADEDONLY", tag);
    }

    public static void saveDownloadedOnly(Context context, String tag, boolean enable) {
        PreferenceUtils.putBoolean(context, enable, "BOOKLIST_TAG_DOWNLOADEDONLY", tag);
    }



    /**
     * The account must be non-null, because its username names both the cache directory and the
     * cache file. This gives each user a separate cache under the app's external directory.
     */
    public BookListController(Context context, Account account, BookListCallback callback) {
        super();
        this.context = context;
        this.account = account;
        this.callback = callback;

        File rootdir = AppUtils.getExternalAppDir(context);
        // The path has the form root / md5(username) / md5(username + "_booklist.JSON"). For
        // username reader1, the file name is the hash of "reader1_booklist.JSON", so different
        // usernames get different paths.
        cacheFile = new File(rootdir, AppUtils.md5(account.username) + File.separator
                + AppUtils.md5(account.username + "_booklist.JSON"));

        synopsisUrl = "https://api.booksapp.example/index.php/api/get_library_synopsis";
    }

    /**
     * Parses the cache on a new thread, then posts the result back to the UI thread through the
     * Activity. parseBooks returns null instead of throwing when reading or parsing fails, so
     * onBooksLoaded can receive null. The catch sends onLoadFailed with the exception message for
     * any exception that does escape.
     */
    private void loadBooksAsync() {
        Thread loadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs off the UI thread because it reads a file and builds one Book per JSON
                    // entry.
                    final ArrayList<Book> books = parseBooks();
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The callback is checked again on the UI thread, at the moment of
                            // delivery.
                            if (callback != null) {
                                callback.onBooksLoaded(books);
                            }
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoadFailed(ex.getMessage());
                            }
                        }
                    });
                }
            }
        });

        loadThread.start();
    }

    /**
     * The handler chooses between redirect, cache fallback, error and cache refresh by looking
     * only at the raw response text.
     */
    private HttpPostTask createSynopsisTask() {
        String query = buildQueryUrl();
        HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {

            @Override
            public void onResult(String data, String errorMsg) {
                // This fires before any branch runs, including the redirect and error cases.
                if (BookListController.this.callback != null) {
                    BookListController.this.callback.onSynopsisReceived();
                }

                // A response containing the marker text is treated as a redirect. Its url field is
                // passed to ElibActivity, and if the JSON cannot be parsed the extra is null.
                if (data != null && data.contains("portal.example")) {
                    String elibUrlFromBeacon = null;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        elibUrlFromBeacon = jsonObject.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(context, ElibActivity.class);
                    // Finishing takes the list screen off the back stack, and the intent is then
                    // started from the same context.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    // The account is passed as Gson JSON under LoginHelper.ACCOUNT_EXTRA, so
                    // ElibActivity can rebuild it.
                    intent.putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(account));
                    intent.putExtra("elibUrlFromBeacon", elibUrlFromBeacon);

                    context.startActivity(intent);
                }
                else if (data == null && cacheFile.exists()) {
                    loadCachedIfExists();
                }
                else if (data == null) {
                    if (BookListController.this.callback != null) {
                        BookListController.this.callback.onLoadFailed(context
                                .getString(StringIds.common_error_msg));
                    }
                }
                else {

                    // The literal text invalid, or any "error" key, marks a rejected request, and
                    // the existing cache is left as it was.
                    if (data.equals("invalid") || data.contains("\"error\"")) {
                        if (BookListController.this.callback != null) {
                            BookListController.this.callback.onLoadFailed(context
                                    .getString(StringIds.booklist_update_failed_msg));
                        }
                    }
                    else {
                        // The write must come before the load, because loadBooksAsync reads the
                        // file rather than the response.
                        AppUtils.writeString(data, cacheFile);
                        // cache synopsis here
                        loadBooksAsync();
                    }
                }

            }

        };

        return new HttpPostTask(query, callback);
    }

    /**
     * Before startSynopsisTask runs, the field is null; the resulting exception is caught and
     * printed, so calling this early does nothing more than that.
     */
    public void cancelTask() {
        try {
            synopsisTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // call parseBooks within Thread
    protected ArrayList<Book> parseBooks() {

        // Any exception from reading, parsing or building a Book is caught and turned into a null
        // return, so callers must be ready for null.
        try {
            ArrayList<Book> books = new ArrayList<Book>();
            JSONArray jsonArray = readCachedJson();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Book book = new Book(context, account, jsonObject);
                books.add(book);
            }

            return books;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The cache must hold a top-level JSON array, with one object per book.
     */
    protected JSONArray readCachedJson() throws JSONException {
        String content = AppUtils.readFile(cacheFile);
        return new JSONArray(content);
    }

    /**
     * Returns only the encoded query string, not a full URL; startSynopsisTask supplies the
     * endpoint separately when it runs the task. offset 0 with maxrows 9999 asks for the list from
     * the start in one page, and the os and manufacturer values come from Build.
     */
    protected String buildQueryUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("api_signature","abcdefghijklmnopqrstuvwxyz0123456789");
        builder.appendQueryParameter("user_id",account.username);
        builder.appendQueryParameter("offset", "0");
        builder.appendQueryParameter("maxrows", "9999");
        builder.appendQueryParameter("os", Build.VERSION.RELEASE + "");
        builder.appendQueryParameter("manufacturer", Build.MANUFACTURER + "");
        
        return builder.build().getEncodedQuery();
    }

    /**
     * Always makes a network request. Use loadCachedIfExists to show saved data without one.
     */
    public void refresh() {
        startSynopsisTask();
    }

    /**
     * Does nothing when no cache file exists, so no callback fires in that case.
     */
    public void loadCachedIfExists() {
        if (cacheFile.exists()) {
            loadBooksAsync();
        }
    }

    /**
     * Replaces any earlier task reference without cancelling it. The task runs on the shared
     * thread pool, so this method returns before the response is handled, and onLoadStarted is
     * sent right after the task starts.
     */
    public void startSynopsisTask() {
        synopsisTask = createSynopsisTask();
        synopsisTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, synopsisUrl);

        if (callback != null) {
            callback.onLoadStarted();
        }
    }

}
