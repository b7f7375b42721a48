/*
 * Sends a book to a peer running ReceiveTask over a Wi-Fi Direct socket. doInBackground connects,
 * offers the book id and waits for the peer's verdict. On ok it zips the book's path into a
 * temporary file, announces its size, streams its bytes and publishes progress to the
 * ReceiveListener. The result string is ok unless the peer refuses, the task is cancelled or
 * something throws. closeAll deletes the temporary zip and closes the connection, both when the
 * transfer ends and when cancelTransfer stops it from another thread.
 */
package com.bramelia.android.booklist.catalog;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.AsyncTask;

import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SendTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private WifiP2pInfo info;
    private Book book;
    private ReceiveTask.ReceiveListener listener;
    private Socket socket = null;
    private ServerSocket serverSocket = null;
    private ObjectOutputStream output = null;
    private ObjectInputStream input = null;
    private FileInputStream fileInput = null;
    private BufferedInputStream bufferedInput = null;
    /**
     * Temporary archive built next to the book path; closeAll deletes it, so it is removed however
     * the task ends.
     */
    private File zipFile = null;

    public SendTask(Context context, WifiP2pInfo info, Book book, ReceiveTask.ReceiveListener listener) {
        this.context = context;
        this.info = info;
        this.book = book;
        this.listener = listener;
    }

    /**
     * The same String-only filter that ReceiveTask uses, applied here to the peer's replies.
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
     * Deletes the temporary zip, then closes the file streams and the connection, each guarded
     * separately; it is called from the finally block and from cancelTransfer.
     */
    private void closeAll() {
        try {
            if (zipFile != null) {
                zipFile.delete();
            }
        } catch (Exception e) {

        }
        try {
            if (bufferedInput != null) {
                bufferedInput.close();
            }
        } catch (Exception e) {

        }
        try {
            if (fileInput != null) {
                fileInput.close();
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
        String result = "ok";

        try {

            // Which side listens depends only on group ownership, not on sending or receiving, so
            // this pairs with ReceiveTask on port 6789 either way.
            if (info.isGroupOwner) {
                serverSocket = new ServerSocket(6789, 1);
                socket = serverSocket.accept();
            } else {
                socket = new Socket(InetAddress.getByName(info.groupOwnerAddress.getHostAddress()), 6789);
            }

            // Flushing the stream header before building the input stream keeps the two peers from
            // both blocking in the ObjectInputStream constructor.
            output = new ObjectOutputStream(socket.getOutputStream());
            output.flush();
            input = openStringInput(socket.getInputStream());
            final String CHECK = "CHECK";

            // Announces the book as CHECK plus its id and waits; ReceiveTask answers ok only when
            // the id matches the book it expects, and any other reply gives p2p_samebook_send.
            output.writeObject(CHECK + book.getBookId());
            output.flush();
            String received = (String) input.readObject();
            if (received.equalsIgnoreCase("ok")) {
                zipFile = new File(book.getFile().getAbsolutePath() + "zip");
                AppUtils.zipDirectory(book.getFile().getAbsolutePath(), zipFile.getAbsolutePath());
                final String FILESIZE = "FILESIZE";
                // The size is cast to int and sent as FILESIZE followed by digits, the form
                // ReceiveTask parses with Integer.parseInt.
                int fileSize = (int) zipFile.length();
                output.writeObject(FILESIZE + fileSize);
                output.flush();
                fileInput = new FileInputStream(zipFile);
                // The buffer is no larger than what the file reports as available, capped at 8192:
                // a 3000-byte zip gets a 3000-byte buffer and a 50000-byte zip gets 8192.
                final int bufferSize = Math.min(fileInput.available(), 8 * 1024);
                byte[] buffer = new byte[bufferSize];
                bufferedInput = new BufferedInputStream(fileInput);
                int read = 0;
                int total = 0;
                String cancelResult;
                publishProgress(0, fileSize);

                // Cancellation is checked before each read; progress is published with the running
                // total before the chunk is written and flushed, so the receiver gets each chunk
                // without it waiting in a buffer.
                while (true) {
                    if (isCancelled()) {
                        cancelResult = context.getString(StringIds.p2p_cancel);
                        break;
                    }

                    read = bufferedInput.read(buffer, 0, bufferSize);
                    if (read == -1) {
                        cancelResult = null;
                        break;
                    }

                    total += read;
                    publishProgress(total, fileSize);
                    output.write(buffer, 0, read);
                    output.flush();
                }

                // result stays ok unless the task was cancelled, in which case the p2p_cancel text
                // chosen inside the loop is returned.
                if (isCancelled()) {
                    result = cancelResult;
                }
            } else {
                result = context.getString(StringIds.p2p_samebook_send);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = context.getString(StringIds.p2p_error);
        } finally {
            closeAll();
        }

        return result;
    }

    /**
     * Closing the socket right after cancel(true) makes a blocked accept, read or write throw,
     * which ends doInBackground.
     */
    public void cancelTransfer() {
        cancel(true);
        closeAll();
    }

    @Override
    protected void onPostExecute(String result) {
        // Any result other than ok, compared ignoring case, goes to the listener as the error
        // message.
        if (result.equalsIgnoreCase("ok")) {
            listener.onSuccess();
        } else {
            listener.onError(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0], values[1]);
    }

}
