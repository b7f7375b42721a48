/*
 * Downloads books one at a time on an IntentService worker thread, with one notification per book.
 * A status is stored per user and book: 0 after failure or cancel, 1 while queued, 2 once
 * complete. onStartCommand runs on the main thread for each request, marking the book queued and
 * showing its notification. onHandleIntent later takes each request in turn: requestDownloadLink
 * asks the server for a link, then downloadBook and downloadToFile stream the file, and
 * onDownloadComplete or showError closes out the book. Cancellation crosses threads through static
 * volatile fields, and every status change ends with a broadcast.
 */
package com.bramelia.android.booklist.Services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bramelia.android.DimenRes;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.BitmapLoader;
import com.bramelia.android.util.HttpPostTask;
import com.bramelia.android.util.PreferenceUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookDownloadService extends IntentService {

    private Account userSession;
    private Book book;
    private File downloadFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time of the last progress notification; updateProgress throttles against it.
     */
    private long lastUpdate = System.currentTimeMillis();
    /**
     * True once the current book has completed or failed; onDestroy cancels only while it is still
     * false.
     */
    private boolean finished = false;
    /**
     * Book that onHandleIntent is handling now; queueCancel compares against it from other
     * threads.
     */
    private static volatile String currentBookId;
    /**
     * Ids cancelled while still queued; onHandleIntent skips a request whose id is here and
     * removes it.
     */
    private static List<String> pendingBookIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Polled between chunks by the copy loop in downloadToFile; onHandleIntent resets it for each
     * new book.
     */
    private static volatile boolean cancelRequested = false;
    /**
     * Ids accepted by onStartCommand and not yet completed; cancelAllDownloads walks it to reset
     * statuses and notifications.
     */
    private List<String> activeBookIds = Collections.synchronizedList(new ArrayList<String>());


    public BookDownloadService() {
        super("Book_Download_Service");
    }

    /**
     * Payload of the notification's content intent, serialised with Gson.
     */
    public static class BookRequest {
        // The JSON keys stay "a" and "b", as a notification's intent may still carry them.
        @SerializedName("a")
        public Book book;
        @SerializedName("b")
        public int position;

        public BookRequest(Book book, int position) {
            this.book = book;
            this.position = position;
        }
    }

    /**
     * Reads the value written by setBookStatus, using the same book id key and user name scope.
     */
    public static int getBookStatus(Context context, String userName, String bookId) {

        return PreferenceUtils.getInt(context, bookId, userName);
    }

    /**
     * The request code is the book id with the position appended as text, then parsed, so "42" and
     * 0 give 420. Each book therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes its extras. Book ids must be numeric, or Integer.valueOf throws.
     */
    private PendingIntent buildContentIntent(Book book, int position) {
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("TAG_BOOK", new Gson().toJson(new BookRequest(book, position)));
        i.putExtra("flags", "book click");
        return PendingIntent.getActivity(this, Integer.valueOf(book.getBookId()+position), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the cover file named after the book id in the external app dir, or the bundled cover if
     * none exists, scaled to the large-icon dimension minus 10. It also assigns
     * notificationManager, which the other methods use, so it must run before them.
     */
    private NotificationCompat.Builder buildNotification(Book book) {
        Bitmap bigIcon;
        File bookCover = new File(AppUtils.getExternalAppDir(this), book.getBookId());

        if (bookCover.exists()) {
            bigIcon = BitmapFactory.decodeFile(bookCover.getPath());
        } else {
            bigIcon = BitmapFactory.decodeResource(getResources(), DrawableRes.booklist_bookcover);
        }

        bigIcon = BitmapLoader.scaleBitmap(bigIcon, getResources().getDimension(DimenRes.booklist_notificationicon_large) - 10, getResources().getDimension(DimenRes.booklist_notificationicon_large) - 10);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(bigIcon)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(book.getTitle())
                        .setContentText(getString(StringIds.common_downloading))
                        .setProgress(0, 0, true)
                        .setOngoing(true)
                        .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        mBuilder.setContentIntent(buildContentIntent(book, 0));
        return mBuilder;
    }

    /**
     * Resets every accepted book to status 0 and removes its notification. The file deleted is the
     * one held in downloadFile, the current download.
     */
    private void cancelAllDownloads() {
        finished = true;
        for (int i = 0; i < activeBookIds.size(); i++) {
            setBookStatus(this, 0, userSession.username, activeBookIds.get(i));
            notificationManager.cancel(Integer.valueOf(activeBookIds.get(i)));

            try {
                downloadFile.delete();
                AppUtils.deleteRecursively(downloadFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        broadcastStatusChange();
    }

    /**
     * Progress is given in KB and shown at most once every 3000 ms, however often the copy loop
     * calls this; for example, 512 of 2048 shows a quarter-full bar.
     */
    private void updateProgress(int downloadedKb, int totalKb) {
        if (System.currentTimeMillis() - lastUpdate > 3000) {
            notificationBuilder.setProgress(totalKb,
                    downloadedKb, false);
            notificationManager.notify(Integer.valueOf(book.getBookId()), notificationBuilder.build());

            lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * The book id is the key and the user name the scope, so statuses are kept per user.
     */
    public static void setBookStatus(Context context, int status, String userName, String bookId) {
        PreferenceUtils.putInt(context, status, bookId, userName);
    }

    /**
     * Other components call this to cancel a book. The running book is stopped through
     * cancelRequested; any other id is remembered so onHandleIntent skips it when its turn comes.
     * A null bookId throws.
     */
    public static void queueCancel(String bookId) {
        if (bookId.equals(currentBookId)) {
            cancelRequested = true;
        } else {
            pendingBookIds.add(bookId);
        }
    }

    /**
     * link is the reply body from requestDownloadLink and verifCode its header value. A malformed
     * URL fails the book with showError and a toast.
     */
    private void downloadBook(String link, final String verifCode) {
        URL url;

        try {
            url = new URL(link);
            Log.d("downloadbook url",link);
        }catch(Exception e){
            e.printStackTrace();

            showError("Book is not found.");
            // A Toast needs a thread with a Looper, so a HandlerThread is started to post it.
            HandlerThread toastThread = new HandlerThread( "book_id") {};
            toastThread.start();
            new Handler( toastThread.getLooper() ) .post( new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Book is not found.",
                            Toast.LENGTH_LONG).show();
                }
            });

            return;
        }

        try {
            // The body may contain HTML entities, so it is unescaped through Html.fromHtml before
            // use; for example, "&amp;" becomes "&".
            URL redirectUrl = new URL(Html.fromHtml(url.toString()).toString());

            // false means not enough space or a cancelled transfer. Both end in showError, which
            // posts no error notification while cancelRequested is set.
            if (!downloadToFile(redirectUrl, book.getFile(), verifCode)) {
                final String errorMsg = getString(StringIds.common_error_msg);
                showError(errorMsg);
                return;
            }

            onDownloadComplete();
        }catch (Exception e){
            final String errorMsg = getString(StringIds.common_error_msg);
            showError(errorMsg);
            e.printStackTrace();

            HandlerThread toastThread = new HandlerThread( "book_id") {};
            toastThread.start();
            new Handler( toastThread.getLooper() ) .post( new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            errorMsg,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Creating the path as directories and then deleting it leaves the parent directories in place
     * while the target itself is gone; the stream is then copied into it in 8 KB chunks.
     */
    private boolean downloadToFile(URL link, File location, String verifCode) throws IOException {
        location.mkdirs();
        downloadFile = location;

        try {
            AppUtils.deleteRecursively(downloadFile);
            downloadFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        URLConnection connection = link.openConnection();
        // getContentLength is -1 when the server sends no length, and such a download passes the
        // space check below.
        final int bookSize = connection.getContentLength();
        long availableStorage = getAvailableStorage();

        if (availableStorage < bookSize) {
            downloadFile.delete();
            HandlerThread toastThread = new HandlerThread( "book_id") {};
            toastThread.start();
            new Handler( toastThread.getLooper() ) .post( new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Not enough space",
                            Toast.LENGTH_LONG).show();
                }
            });

            return false;
        }

        try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
             FileOutputStream output = new FileOutputStream(downloadFile)) {
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            int count = 0;

            // count starts at 0, so the first write is empty. When read returns -1, the next pass
            // finishes the file. A cancel between chunks exits with false, leaving the partial
            // file for showError or cancelAllDownloads to delete.
            while (!cancelRequested) {
                if (count == -1) {
                    output.flush();
                    output.close();

                    // Non-PDF books, and PDFs that came with a verification code, are unzipped to
                    // a sibling path ending in "temp", which then replaces the downloaded file.
                    if (!book.isPdf() || book.isPdf() && verifCode != null) {
                        File newFile = AppUtils.unzip(downloadFile.getAbsolutePath(), downloadFile.getAbsolutePath() + "temp");
                        downloadFile.delete();
                        newFile.renameTo(downloadFile);
                        Log.d("BookDownloadService", "DownloadFromUrl: extract " + downloadFile);
                    }

                    // The verification code is stored under the book id, in a scope made of the
                    // username followed by the book id.
                    PreferenceUtils.putString(this, verifCode, book.getBookId(), userSession.username + book.getBookId());
                    return true;
                }

                output.write(buffer, 0, count);
                count = input.read(buffer, 0, 8192);
                bytesRead += count;
                // For example, bookSize 2097152 with 524288 bytes read gives 2048 * 524288 /
                // 2097152 = 512 of 2048 KB.
                updateProgress((int) ((bookSize / 1024) * bytesRead / bookSize), bookSize / 1024);
            }
        }

        return false;
    }

    /**
     * Free bytes on external storage, computed as available blocks times block size. From API 18
     * the long getters are used, since the int ones can overflow on large volumes.
     */
    private long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
        } else {
            blockSize = stat.getBlockSize();
        }

        long availableBlocks;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    /**
     * Sets status 0, swaps the progress notification for a dismissible error one showing errorMsg
     * unless a cancel was requested, deletes the partial file and broadcasts.
     */
    private void showError(String errorMsg) {
        finished = true;
        setBookStatus(this, 0, userSession.username, book.getBookId());
        notificationBuilder = buildNotification(book);
        notificationBuilder.setContentText(getString(StringIds.booklist_download_unable));
        notificationBuilder.setSubText(errorMsg);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        notificationManager.cancel(Integer.valueOf(book.getBookId()));

        if (!cancelRequested) {
            notificationManager.notify(Integer.valueOf(book.getBookId()), notificationBuilder.build());
        }

        try {
            downloadFile.delete();
            AppUtils.deleteRecursively(downloadFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        broadcastStatusChange();
    }

    /**
     * Carries no extras; the action alone signals that some book status changed.
     */
    private void broadcastStatusChange() {
        sendBroadcast(new Intent("com.bramelia.android.Book_Download_Service"));
    }

    /**
     * POSTs the display name, login key and book id. The reply body becomes the download link and
     * the reply header value the verification code. A null reply or body fails the book, and a
     * cancel while waiting skips the download.
     */
    private void requestDownloadLink() {
        String body = null;
        String header = null;

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("username", userSession.displayName)
                .appendQueryParameter("book_id", book.getBookId())
                .appendQueryParameter("login_key", userSession.loginKey);

        String requestString = builder.build().getEncodedQuery();
        Log.d("BookDownloadService", "requestLink: " + book.getBookId());

        HttpPostTask.HttpReply reply = HttpPostTask.sendPost("https://api.ebookshop.example/index.php/api/getbookc", requestString, "Book-Key");

        if (reply != null) {
            try {
                Log.d("BookDownloadService", "requestLink: body " + reply.body);
                body = reply.body;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Log.d("BookDownloadService", "requestLink: header received");
                header = reply.headerValue;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (body != null) {
            if (!cancelRequested) {
                downloadBook(body, header);
            }
        } else {
            String errorMsg = getString(StringIds.common_error_msg);

            HandlerThread toastThread = new HandlerThread( "book_id") {};
            toastThread.start();
            new Handler( toastThread.getLooper() ) .post( new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(StringIds.common_error_msg),
                            Toast.LENGTH_LONG).show();
                }
            });
            showError(errorMsg);
        }
    }

    private void onDownloadComplete() {
        finished = true;


        // Removes only the first id that matches case-insensitively, so cancelAllDownloads will
        // not touch this finished book.
        for (int i = 0; i < activeBookIds.size(); i++){
            if (activeBookIds.get(i).equalsIgnoreCase(book.getBookId())) {
                activeBookIds.remove(i);
                break;
            }
        }

        // Status 2, then a dismissible "ready" notification that replaces the progress one.
        setBookStatus(this, 2, userSession.username, book.getBookId());
        notificationBuilder = buildNotification(book);
        notificationBuilder.setContentText(getString(StringIds.booklist_download_ready));
        notificationBuilder.setSmallIcon(DrawableRes.ic_download_done_statusbar);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        notificationManager.cancel(Integer.valueOf(book.getBookId()));
        notificationManager.notify(Integer.valueOf(book.getBookId()), notificationBuilder.build());
        broadcastStatusChange();
    }

    /**
     * The service is destroyed when its queue empties or it is stopped. If the current book has
     * not finished, cancelRequested stops the copy loop and every accepted book is reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (finished) {
            return;
        }

        cancelRequested = true;
        cancelAllDownloads();
    }

    /**
     * Runs on the worker thread, one intent at a time. The flags are reset first because fields
     * persist across requests in the same service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            cancelRequested = false;
            finished = false;
            book = new Gson().fromJson(intent.getExtras().getString("TAG_BOOK"), Book.class);
            currentBookId = book.getBookId();

            // A book cancelled while queued is dropped here: its id leaves both lists, its status
            // returns to 0 and its notification is removed. Exceptions such as a non-numeric id
            // are only logged.
            if (!pendingBookIds.contains(book.getBookId())) {
                notificationBuilder = buildNotification(book);
                notificationManager.notify(Integer.valueOf(book.getBookId()), notificationBuilder.build());
                requestDownloadLink();
            } else {
                cancelRequested = true;
                pendingBookIds.remove(book.getBookId());
                activeBookIds.remove(book.getBookId());
                setBookStatus(this, 0, userSession.username, book.getBookId());
                notificationManager.cancel(Integer.valueOf(book.getBookId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for every request before it is queued, so the status becomes 1 and
     * the notification appears at once even while another book downloads. userSession is
     * overwritten by each request and read by the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            userSession = new Gson().fromJson(intent.getExtras().getString(LoginHelper.ACCOUNT_EXTRA), Account.class);
            Book requestedBook = new Gson().fromJson(intent.getExtras().getString("TAG_BOOK"), Book.class);
            activeBookIds.add(requestedBook.getBookId());
            setBookStatus(this, 1, userSession.username, requestedBook.getBookId());
            broadcastStatusChange();

            NotificationCompat.Builder builder = buildNotification(requestedBook);
            notificationManager.notify(Integer.valueOf(requestedBook.getBookId()), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The superclass queues the intent for onHandleIntent and returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
