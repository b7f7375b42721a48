/*
 * Opens a PDF book in one of two forms, chosen by whether the Book has a file key. Without a key,
 * the book is a single PDF opened once with MuPDF. With a key, it is a folder whose metadata.json
 * "toc" array lists encrypted per-page files. loadPage hands a MuPDFCore and a page position to a
 * DocumentCallback, decrypting the page on a background thread in the keyed case. Bookmarks and
 * the last visited page live in preferences keyed by account.username plus the Book id.
 */
package com.bramelia.android.reader.Models;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.bramelia.android.crypto.ChapterCipher;
import com.bramelia.android.account.Account;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfBook {
    private Context context;
    private Account account;
    private Book bookSource;
    private MuPDFCore pdfCore;
    /**
     * One entry per page; its size is the page count in both modes.
     */
    private ArrayList<File> pageFiles = new ArrayList<>();
    /**
     * Null selects the single-file mode; the constructor and loadPage both branch on it.
     */
    private String fileKey;

    public PdfBook(Context context, Account account, Book source) throws Exception {
        this.context = context;
        this.account = account;
        this.bookSource = source;

        this.fileKey = source.getFileKey(context, account);

        // The same file is added once per MuPDF page, so getPageCount equals the document's page
        // count.
        if (fileKey == null) {
            pdfCore = new MuPDFCore(context, Uri.decode(source.getFile().getAbsolutePath()));
            for (int i = 0; i < pdfCore.countPages(); i++) {
                pageFiles.add(new File(source.getFile().getAbsolutePath()));
            }
        } else {
            // metadata.json sits inside the book folder; a "toc" of ["a.pdf","b.pdf"] gives two
            // pages in that order.
            File metadata = new File(source.getFile().getAbsoluteFile(), "metadata.json");
            String jsonString = AppUtils.readFile(metadata);
            JSONObject json = new JSONObject(jsonString);
            JSONArray pages = json.getJSONArray("toc");

            for (int i = 0; i < pages.length(); i++) {
                pageFiles.add(new File(source.getFile().getAbsoluteFile(), pages.getString(i)));
            }
        }
    }

    public int getPageCount() {

        return pageFiles.size();
    }

    public ArrayList<Bookmark> loadBookmarks(Context context) {
        ArrayList<Bookmark> bookmarks = PreferenceUtils.getObjectList(context, new TypeToken<ArrayList<Bookmark>>() {
        }, "TAG_BOOKMARKS", account.username + bookSource.getBookId());
        if (bookmarks == null) bookmarks = new ArrayList<>();

        return bookmarks;
    }

    /**
     * Appends without checking for an existing bookmark on that page, so repeated calls store
     * duplicates; the label is one-based, so page 0 becomes "Page 1".
     */
    public void addBookmark(int page) {
        ArrayList<Bookmark> bookmarks = loadBookmarks(context);
        bookmarks.add(new Bookmark(page, "Page " + (page + 1)));

        saveBookmarks(context, bookmarks);
    }

    /**
     * Without a key, the callback runs at once on the calling thread with the shared core and the
     * same index.
     */
    public void loadPage(final int index, final DocumentCallback callback) {

        if (fileKey == null) {
            callback.onDocumentReady(pdfCore, index);
        } else {
            File pageFile = pageFiles.get(index);
            // In the keyed case, doInBackground decrypts off the main thread and returns null on
            // success or the exception message, and onPostExecute runs on the main thread.
            // THREAD_POOL_EXECUTOR lets several page loads run at once instead of queueing on
            // AsyncTask's serial executor.
            new AsyncTask<String, Integer, String>() {
                String resultPath;

                @Override
                protected String doInBackground(String... voids) {
                    try {
                        File decryptedPage = ChapterCipher.decryptPdf(context, pageFile, fileKey, account.school);
                        resultPath = decryptedPage.getAbsolutePath();
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }
                }

                // A non-null result from doInBackground goes to onError, and the decrypted file is
                // not opened.
                @Override
                protected void onPostExecute(String error) {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    try {
                        MuPDFCore pdf = new MuPDFCore(context, Uri.decode(resultPath));
                        // Each decrypted file gets its own core, and the position reported is that
                        // file's last page, so a one-page file gives 0.
                        callback.onDocumentReady(pdf, pdf.countPages() - 1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        callback.onError(exception.getMessage());
                    }

                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void saveBookmarks(Context context, ArrayList<Bookmark> bookmarks) {
        PreferenceUtils.putObjectList(context, bookmarks, "TAG_BOOKMARKS", account.username + bookSource.getBookId());
    }

    public int getLastVisitedPage() {
        return PreferenceUtils.getInt(context, "TAG_LASTVISTEDPAGE", account.username + bookSource.getBookId());
    }

    public boolean hasBookmark(int page) {
        ArrayList<Bookmark> bookmarks = loadBookmarks(context);

        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.getPos() == page) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first bookmark on that page, and the loop stops at once so the shifted
     * indexes are never visited; the list is saved even when nothing matched.
     */
    public void removeBookmark(int page) {
        ArrayList<Bookmark> bookmarks = loadBookmarks(context);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.getPos() == page) {
                bookmarks.remove(i);
                break;
            }
        }

        saveBookmarks(context, bookmarks);
    }


    public void saveLastVisitedPage(int page) {
        PreferenceUtils.putInt(context, page, "TAG_LASTVISTEDPAGE", account.username + bookSource.getBookId());
    }

    /**
     * Receives the result of loadPage: either a ready document with the page to show, or an error
     * message.
     */
    public interface DocumentCallback {
        void onDocumentReady(MuPDFCore pdfCore, int pos);

        void onError(String error);
    }
}
