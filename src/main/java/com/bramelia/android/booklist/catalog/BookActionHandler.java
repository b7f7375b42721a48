/*
 * Carries out the per-book actions that book screens offer, always against the one Activity and
 * Account given at construction. Each action builds an Intent carrying the book and the account as
 * Gson JSON, then starts a screen or BookDownloadService. The download status stored per user and
 * book id decides what a cover tap does and which pop-up items show: 1 means a running download, 2
 * a downloaded book, and removal resets it to 0. The recent list is a per-user stored list:
 * readBook moves a book to its front and removeBook drops it. The listener is called only after a
 * confirmed removal.
 */
package com.bramelia.android.booklist.catalog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;

import com.bramelia.android.AppStyles;
import com.bramelia.android.BoolIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.P2PShareReceiveActivity;
import com.bramelia.android.booklist.Activties.P2PShareSendActivity;
import com.bramelia.android.booklist.Activties.ReviewActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderPdfActivity;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The actions on one book that the screens share: read or get it, its options pop-up, its
 * details, review, share, Wi-Fi Direct send and receive, and removing its files. The books read
 * last are kept per user, newest first.
 */
public class BookActionHandler {

    /**
     * Told after an action changed a book's state on this device, so the screen can refresh.
     */
    public interface BookActionListener {
        /**
         * Runs from the confirmation dialog's click handler on the main thread, after the files,
         * status, recent list and import list have all been updated.
         */
        void onBooksChanged();
    }

    /**
     * Used both as a Context and to start screens; reviewBook needs a real Activity because it
     * calls startActivityForResult.
     */
    private Activity activity;
    private Account account;
    /**
     * May be null; removeBook checks it before calling.
     */
    private BookActionListener listener;

    public BookActionHandler(Activity activity, Account account, BookActionListener listener) {
        this.activity = activity;
        this.account = account;
        this.listener = listener;
    }

    /**
     * Cover tap: a downloaded book opens in its reader, a running download is cancelled, and any
     * other book starts downloading.
     */
    public void openBook(Book book, ImageView cover) {
        // With no beacon uuid, a book that is not on the device is downloaded instead of showing
        // its details page.
        openBook(book, cover, null);
    }

    /**
     * At a beacon, a book that is not on the device opens its details page, where it is borrowed.
     */
    public void openBook(Book book, ImageView cover, String beaconUuid) {
        // Status is stored per username and book id, so the same book can be downloaded for one
        // account and not for another on the same device.
        int status = BookDownloadService.getBookStatus(activity, account.username, book.getBookId());
        // Status 2 alone is not enough: the file must also exist, otherwise the book falls through
        // to the later branches and, without a beacon, is downloaded again.
        if (status == 2 && book.getFile().exists()) {
            readBook(book);
        } else if (beaconUuid != null) {
            showDetails(book, false, beaconUuid);
        } else if (status == 1) {
            BookDownloadService.queueCancel(book.getBookId());
        } else {
            // Any other status, including 2 with a missing file, starts the download service. The
            // book goes under the key TAG_BOOK, not the BOOKLIST_TAG_BOOKLIST_ITEM that bookIntent
            // uses.
            Intent intent = new Intent(activity, BookDownloadService.class);
            intent.putExtra("TAG_BOOK", new Gson().toJson(book));
            intent.putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(account));
            activity.startService(intent);
        }
    }

    /**
     * EPUBs open in ReaderActivity; PDFs from the library in ReaderPdfActivity (page list,
     * bookmarks, reading statistics), imported PDFs in ReadingPdfActivity. The reader is locked
     * down while the task is pinned (lock task mode, as at a beacon).
     */
    private void readBook(Book book) {
        // Example: an imported PDF (isSiteload true) goes to ReadingPdfActivity, a library PDF to
        // ReaderPdfActivity, and any non-PDF to ReaderActivity whatever isSiteload says.
        Class<?> reader = !book.isPdf() ? ReaderActivity.class
                : book.isSiteload() ? ReadingPdfActivity.class : ReaderPdfActivity.class;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        Intent intent = new Intent(activity, reader);
        // All three readers get the same extra keys, taken from ReaderActivity.
        intent.putExtra(ReaderActivity.BOOK_EXTRA_KEY, new Gson().toJson(book));
        intent.putExtra(ReaderActivity.USER_EXTRA_KEY, new Gson().toJson(account));
        // Read once, when the reader is launched; pinning or unpinning the task afterwards does
        // not change the value the reader received.
        intent.putExtra(ReaderActivity.LOCKDOWN_EXTRA_KEY, manager.isInLockTaskMode());
        activity.startActivity(intent);

        // The reader is already started before this runs. remove(book) relies on Book.equals, so
        // whether an older entry is dropped before the book is put first depends on how Book
        // defines equality. The list has no size limit here.
        ArrayList<Book> recent = getRecentBooks();
        recent.remove(book);
        recent.add(0, book);
        // Same key and username as getRecentBooks and removeBook, which all read and write one
        // shared list.
        PreferenceUtils.putObjectList(activity, recent, "BOOKLIST_TAG_RECENT", account.username);
    }

    /**
     * Never null.
     */
    public ArrayList<Book> getRecentBooks() {
        // The anonymous TypeToken subclass carries the full ArrayList<Book> type, which a plain
        // class literal would lose to erasure.
        ArrayList<Book> books = PreferenceUtils.getObjectList(activity, new TypeToken<ArrayList<Book>>() {
        }, "BOOKLIST_TAG_RECENT", account.username);
        // When nothing is stored yet, callers get an empty list they can add to and save.
        return books != null ? books : new ArrayList<Book>();
    }

    /**
     * onDetails: the pop-up belongs to the book's own details page, so "about" is left out and a
     * review reports back to that page.
     */
    public void showOptions(View anchor, final Book book, final boolean onDetails) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(MenuIds.booklist_item_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        // Computed once, when the pop-up is built; if a download finishes while the pop-up is
        // open, its items are not refreshed.
        boolean downloaded = BookDownloadService.getBookStatus(activity, account.username, book.getBookId()) == 2;
        // Wi-Fi Direct needs both the enable_p2p flag and a shared book; then exactly one of send
        // (downloaded) or receive (not downloaded) shows.
        boolean p2p = activity.getResources().getBoolean(BoolIds.enable_p2p) && book.isShared();
        // The review item is never hidden; only about, share, the two Wi-Fi Direct items and
        // remove depend on state.
        menu.findItem(IdResources.booklist_item_menu_about).setVisible(!onDetails);
        // shareBook checks the same flag again, so hiding the item here is not its only guard.
        menu.findItem(IdResources.booklist_item_menu_share).setVisible(!activity.getResources().getBoolean(BoolIds.preventCopyAndShare));
        menu.findItem(IdResources.booklist_item_menu_p2p_send).setVisible(p2p && downloaded);
        menu.findItem(IdResources.booklist_item_menu_p2p_receive).setVisible(p2p && !downloaded);
        // Only the stored status is checked here, not whether the file still exists as openBook
        // does.
        menu.findItem(IdResources.booklist_item_menu_remove).setVisible(downloaded);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == IdResources.booklist_item_menu_about) {
                    showDetails(book, false);
                } else if (id == IdResources.booklist_item_menu_review) {
                    // onDetails becomes useActivityResult, so a review started from a details page
                    // reports back with request code 1223.
                    reviewBook(book, onDetails, false);
                } else if (id == IdResources.booklist_item_menu_share) {
                    shareBook(book);
                } else if (id == IdResources.booklist_item_menu_p2p_send) {
                    activity.startActivity(bookIntent(P2PShareSendActivity.class, book));
                } else if (id == IdResources.booklist_item_menu_p2p_receive) {
                    activity.startActivity(bookIntent(P2PShareReceiveActivity.class, book));
                } else if (id == IdResources.booklist_item_menu_remove) {
                    removeBook(book);
                }
                // Returns true for every item, including ids not matched above, so each click
                // counts as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * noModify: the details page shows no download or read button.
     */
    public void showDetails(Book book, boolean noModify) {
        showDetails(book, noModify, null);
    }

    private void showDetails(Book book, boolean noModify, String beaconUuid) {
        Intent intent = bookIntent(BookIistInfoActivity.class, book);
        intent.putExtra("TAG_NOMODIFY", noModify);
        // Put even when null; the details page then reads a null uuid from getStringExtra, the
        // same as when the extra is absent.
        intent.putExtra("BEACON_TAG_UUID", beaconUuid);
        activity.startActivity(intent);
    }

    /**
     * useActivityResult: the review form reports RESULT_OK to request 1223 instead of showing the
     * book's details (with noModify) when it is done.
     */
    public void reviewBook(Book book, boolean useActivityResult, boolean noModify) {
        Intent intent = bookIntent(ReviewActivity.class, book);
        // Both flags go to the review form; noModify only matters when the form shows the details
        // page itself.
        intent.putExtra("TAG_USE_ACTIVITY_RESULT", useActivityResult);
        intent.putExtra("TAG_NOMODIFY", noModify);
        if (useActivityResult) {
            // The calling activity's onActivityResult must match request code 1223 to see this
            // result.
            activity.startActivityForResult(intent, 1223);
        } else {
            activity.startActivity(intent);
        }
    }

    public void shareBook(Book book) {
        // Returns with no effect whenever preventCopyAndShare is set, whichever screen called it.
        if (activity.getResources().getBoolean(BoolIds.preventCopyAndShare)) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, book.getTitle());
        // booklist_share_text takes three format arguments in this order: title, author, then the
        // store_link string.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(StringIds.booklist_share_text,
                book.getTitle(), book.getAuthor(), activity.getString(StringIds.store_link)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.booklist_share_title)));
    }

    /**
     * Deletes the book's files from this device after a confirmation; an imported book also
     * leaves the import tab, as it cannot be downloaded again.
     */
    private void removeBook(final Book book) {
        // Nothing changes until Yes is pressed; Cancel has no listener and only dismisses the
        // dialog.
        new MaterialAlertDialogBuilder(activity, AppStyles.AlertDialogCustoms)
                .setTitle(activity.getString(StringIds.booklist_remove_title))
                .setMessage(activity.getString(StringIds.booklist_remove_msg, book.getTitle()))
                .setPositiveButton(activity.getString(StringIds.common_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Files first, then status 0, so openBook and showOptions treat the book
                        // as not downloaded from now on.
                        AppUtils.deleteRecursively(book.getFile());
                        BookDownloadService.setBookStatus(activity, 0, account.username, book.getBookId());
                        // Also drops the book from the recent list, matched through Book.equals
                        // like in readBook.
                        ArrayList<Book> recent = getRecentBooks();
                        recent.remove(book);
                        PreferenceUtils.putObjectList(activity, recent, "BOOKLIST_TAG_RECENT", account.username);
                        // Only imported books leave the import list. BookImporter.removeBook is
                        // package-private and reachable because both classes share a package.
                        if (book.isSiteload()) BookImporter.removeBook(activity, book, account);
                        if (listener != null) listener.onBooksChanged();
                    }
                })
                .setNegativeButton(activity.getString(StringIds.common_cancel), null)
                .show();
    }

    /**
     * The book and the account as the book screens read them.
     */
    private Intent bookIntent(Class<?> screen, Book book) {
        // Every book screen reads the book from BOOKLIST_TAG_BOOKLIST_ITEM and the account from
        // LoginHelper.ACCOUNT_EXTRA; each call builds a new Gson for the two conversions.
        Intent intent = new Intent(activity, screen);
        intent.putExtra("BOOKLIST_TAG_BOOKLIST_ITEM", new Gson().toJson(book));
        intent.putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(account));
        return intent;
    }
}
