/*
 * Receives a book from a peer over a Wi-Fi Direct socket and installs it at the book's file path,
 * as the counterpart of SendTask. doInBackground opens the connection and exchanges String-only
 * handshake messages to confirm both sides mean the same book and to learn the byte count. It then
 * streams the bytes into the book file, and its finally block closes everything and, on success,
 * unpacks the archive and records the book's status. The outcome is a string, either ok or a
 * user-facing message, which onPostExecute routes to the ReceiveListener along with progress
 * updates. cancelTask may be called from another thread and closes the shared streams to stop the
 * transfer.
 */
package com.bramelia.android.booklist.catalog;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.AsyncTask;

import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ReceiveTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private Account session;
    private WifiP2pInfo info;
    private ReceiveListener listener;
    private Book book;
    private ServerSocket serverSocket = null;
    private Socket socket = null;
    private ObjectOutputStream output = null;
    private ObjectInputStream input = null;
    private BufferedInputStream bufferedInput = null;
    private FileOutputStream fileOutput = null;
    /**
     * Set true just before the received archive is unpacked and reset to false if unpacking or the
     * status update throws; it is read through isSucceeded, so it means something only once
     * doInBackground has finished.
     */
    private boolean succeeded = false;

    public ReceiveTask(Context context, WifiP2pInfo info, Account session, Book book, ReceiveListener listener) {
        this.context = context;
        this.info = info;
        this.session = session;
        this.listener = listener;
        this.book = book;
    }

    /**
     * Wraps the socket stream so readObject resolves only java.lang.String; any other class
     * descriptor or a proxy class throws InvalidClassException, which doInBackground's catch turns
     * into p2p_error.
     */
    private static ObjectInputStream openStringInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class");
            }
        };
    }

    /**
     * Closes every stream and socket opened so far, each in its own try so one failing close does
     * not skip the rest. It runs in doInBackground's finally and also from cancelTask on another
     * thread, where closing the socket makes a blocked accept or read throw.
     */
    private void closeStreams() {
        try {
            if (bufferedInput != null) {
                bufferedInput.close();
            }
        } catch (Exception e) {

        }
        try {
            if (fileOutput != null) {
                fileOutput.close();
            }
        } catch (Exception e) {

        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {

        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {

        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {

        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;

        try {

            // The group owner listens on port 6789 with a backlog of one and waits for the peer;
            // the other side connects to the owner's address on the same port, which SendTask uses
            // too.
            if (info.isGroupOwner) {
                serverSocket = new ServerSocket(6789, 1);
                socket = serverSocket.accept();
            } else {
                socket = new Socket(InetAddress.getByName(info.groupOwnerAddress.getHostAddress()), 6789);
            }

            // The output stream is created and flushed before the input stream because the
            // ObjectInputStream constructor blocks until it reads the peer's stream header;
            // SendTask does the same, so neither side waits forever on the other.
            output = new ObjectOutputStream(socket.getOutputStream());
            output.flush();
            input = openStringInput(socket.getInputStream());

            final String FILESIZE = "FILESIZE";
            final String CHECK = "CHECK";

            // The first message is expected to be CHECK followed by the sender's book id;
            // stripping CHECK leaves the id, which must match this book ignoring case before any
            // bytes are accepted.
            String inputString = (String) input.readObject();

            if (inputString.contains(CHECK)) {
                inputString = inputString.replace(CHECK, "");

                if (inputString.equalsIgnoreCase(book.getBookId())) {
                    output.writeObject("ok");
                    output.flush();
                } else {
                    output.writeObject("notok");
                    output.flush();

                    result = context.getString(StringIds.p2p_samebook_receive);
                    return result;
                }
            } else {
                result = context.getString(StringIds.p2p_error);

                return result;
            }

            // The second message is FILESIZE followed by the byte count, so FILESIZE52480 parses
            // to 52480; anything non-numeric after the prefix makes parseInt throw, and the
            // transfer ends with p2p_error.
            String fileSize = (String) input.readObject();
            fileSize = fileSize.replace(FILESIZE, "");
            final int bufferSize = 8 * 1024;
            final int receiveFileSize = Integer.parseInt(fileSize);
            long total = 0;
            // Clears whatever already sits at the book's path, file or directory, so
            // FileOutputStream can create a plain file there; a failure here is only logged.
            book.getFile().mkdirs();
            try {
                AppUtils.deleteRecursively(book.getFile());
                book.getFile().delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] buffer = new byte[bufferSize];
            // The raw archive bytes follow the two string messages on the same object stream, so
            // they are read through input rather than from the socket directly.
            bufferedInput = new BufferedInputStream(input, bufferSize);
            fileOutput = new FileOutputStream(book.getFile());
            int read = 0;

            // Each pass writes the chunk read on the previous pass and then reads the next, so the
            // first write is zero bytes; the loop stops at end of stream, on cancellation, or once
            // cancelTask has closed the socket.
            while (read != -1 && !isCancelled() && !socket.isClosed()) {
                fileOutput.write(buffer, 0, read);
                read = bufferedInput.read(buffer, 0, bufferSize);
                total += read;

                publishProgress((int) (total * receiveFileSize / receiveFileSize), receiveFileSize);
            }

            if (isCancelled() || socket.isClosed()) {
                result = context.getString(StringIds.p2p_cancel);
            } else {
                fileOutput.flush();
                publishProgress(receiveFileSize, receiveFileSize);
            }

            // Unless cancelled, the verdict is the file length against the announced size, and it
            // replaces the cancel text when the socket merely closed: an announced 52480 with
            // 52480 bytes on disk gives ok, while 40960 on disk gives p2p_error.
            if (!isCancelled()) {
                // A peer that leaves midway ends the stream short of the size it announced.
                result = (book.getFile().length() == receiveFileSize) ? "ok" : context.getString(StringIds.p2p_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = context.getString(StringIds.p2p_error);
        } finally {
            // Streams are closed first so the received file is complete on disk. On ok the archive
            // is unpacked into the book path plus temp, the archive is removed and the unpacked
            // content is moved to the book path, then BookDownloadService records status 2 for
            // this user and book; if any of that throws, the exception message, or p2p_error when
            // it has none, becomes the result.
            closeStreams();

            if (result != null && result.equals("ok")) {
                try {
                    succeeded = true;
                    File zipFile = AppUtils.unzip(book.getFile().getAbsolutePath(), book.getFile().getAbsolutePath() + "temp");
                    book.getFile().delete();
                    // A book kept as one file (a PDF without a key) arrives as a zip of that file.
                    File single = new File(zipFile, book.getFile().getName());
                    if (single.isFile() && single.renameTo(book.getFile())) zipFile.delete();
                    else zipFile.renameTo(book.getFile());
                    BookDownloadService.setBookStatus(context, 2, session.username, book.getBookId());
                } catch (Exception e) {
                    e.printStackTrace();

                    succeeded = false;
                    result = (e.getMessage() != null) ? e.getMessage() : context.getString(StringIds.p2p_error);
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Any result other than ok, compared ignoring case, is handed to the listener as the
        // message to show.
        if (result.equalsIgnoreCase("ok")) {
            listener.onSuccess();
        } else {
            listener.onError(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // values[0] is the byte count so far and values[1] the announced size.
        listener.onProgress(values[0], values[1]);
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Closing everything right after cancel(true) unblocks a thread waiting in accept or read, so
     * doInBackground ends promptly instead of waiting for more data.
     */
    public void cancelTask() {
        cancel(true);
        closeStreams();
    }

    public interface ReceiveListener {
        void onProgress(int progress, int max);

        void onError(String msg);

        void onSuccess();
    }

}
