/*
 * Adds a device file to the user's imported books and removes it again. importBook builds a Book
 * from the path, marks it downloaded (status 2) in BookDownloadService, then appends it to a
 * per-user list stored through PreferenceUtils. removeBook, called only from BookActionHandler,
 * rewrites the same list without the book. Both read and write the list under a key built from the
 * import tab's title.
 */
package com.bramelia.android.booklist.catalog;

import android.content.Context;

import com.bramelia.android.BoolIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.PreferenceUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Adds a PDF or EPUB file from the device to the user's library. Imported books are kept in the
 * import tab's stored list (the key MyLibraryFragment reads a tab's books from) and count as
 * downloaded, so they open in their reader.
 */
public class BookImporter {

    public static MyLibraryFragment.Tab getImportTab(Context context) {
        // tabKey derives the storage key from this tab's title, so the booklist_tab_import string
        // and the stored list are tied together.
        return new MyLibraryFragment.Tab(2, context.getString(StringIds.booklist_tab_import));
    }

    /**
     * Throws when importing is switched off, or the file is neither a PDF nor an EPUB or cannot be
     * read.
     */
    public static void importBook(Context context, String path, Account account) throws Exception {
        // Checked before the Book is built, so nothing is read from the path while importing is
        // off.
        if (!context.getResources().getBoolean(BoolIds.enable_sideload)) {
            throw new Exception("Importing books is not enabled");
        }
        // If this constructor throws, the exception passes to the caller before any status or list
        // has been stored.
        Book book = new Book(context, account, path);
        // Status 2 makes openBook open the book straight in its reader once its file exists.
        BookDownloadService.setBookStatus(context, 2, account.username, book.getBookId());

        ArrayList<Book> books = getImportedBooks(context, account);
        // add does not look for an existing entry, so importing the same path twice stores it
        // twice.
        books.add(book);
        PreferenceUtils.putObjectList(context, books, tabKey(context), account.username);
    }

    static void removeBook(Context context, Book book, Account account) {
        ArrayList<Book> books = getImportedBooks(context, account);
        // Matched through Book.equals; when nothing matches, the list is saved back unchanged.
        books.remove(book);
        PreferenceUtils.putObjectList(context, books, tabKey(context), account.username);
    }

    private static ArrayList<Book> getImportedBooks(Context context, Account account) {
        ArrayList<Book> books = PreferenceUtils.getObjectList(context, new TypeToken<ArrayList<Book>>() {
        }, tabKey(context), account.username);
        return books != null ? books : new ArrayList<Book>();
    }

    private static String tabKey(Context context) {
        // For a tab title of Import the key is BOOKLIST_TAG_TABSImport; PreferenceUtils also
        // receives the username for each list.
        return "BOOKLIST_TAG_TABS" + getImportTab(context).title;
    }
}
