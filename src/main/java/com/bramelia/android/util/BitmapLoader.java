/*
 * Downloads one image in the background from the URL given as the first execute parameter and
 * keeps a copy in the app's external directory under the given file name. A GIF response is
 * written to disk as received and decoded from that file. Any other image is decoded, scaled to
 * fit the cover cell size, and saved as a bitmap. On the main thread the callback gets an error
 * message when no bitmap resulted and two nulls otherwise; the bitmap itself is not passed on.
 */
package com.bramelia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.bramelia.android.DimenRes;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader extends AsyncTask<String, Integer, Bitmap> {

    // -- Members
    private HttpPostTask.HttpCallback callback;
    private Context context;
    private String fileName;
    /**
     * Kept as a field so onCancelled can interrupt a decode still running on the background
     * thread.
     */
    private BitmapFactory.Options decodeOptions;

    public BitmapLoader(Context context, String aFileName, HttpPostTask.HttpCallback aCallback) {
        this.context = context;
        fileName = aFileName;
        callback = aCallback;
    }

    /**
     * ScaleToFit.CENTER picks the smaller of the two scales, so the aspect ratio is kept; 400x600
     * into 100x100 gives about 67x100. Any exception, such as from a null bm, yields null.
     */
    public static Bitmap scaleBitmap(Bitmap bm, float aWidth, float aHeight) {

        Bitmap resizedBitmap = null;
        try {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), new RectF(0, 0, aWidth, aHeight), Matrix.ScaleToFit.CENTER);
            resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resizedBitmap;
    }

    /**
     * Returns null on any failure, including a response BitmapFactory can't decode.
     */
    public static Bitmap downloadBitmap(String aUrl) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(aUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            return BitmapFactory.decodeStream(input);
        } catch (Exception ex) {
        }
        return null;
    }

    public static void saveBitmap(Context context, Bitmap aBmToSave, String fileName) {
        if (aBmToSave == null)
            return;


        // The external app directory is created on first use.
        if (!AppUtils.getExternalAppDir(context).exists()) {
            AppUtils.getExternalAppDir(context).mkdirs();
        }

        File localFile = new File(AppUtils.getExternalAppDir(context),
                fileName);

        AppUtils.saveBitmap(aBmToSave, localFile);
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap myBitmapDownload = null;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setDoInput(true);
            connection.connect();

            System.out.println("get connection header : " + connection.getContentType().contains("gif") + "  |" + fileName + "|");
            // "gif" anywhere in the Content-Type selects the raw save; the saved file, decoded, is the
            // result, so null means it was not saved. A missing Content-Type throws, which the catch
            // turns into a null result.
            if (connection.getContentType().contains("gif"))
            {
                AppUtils.downloadFile(context, params[0], fileName);
                myBitmapDownload = BitmapFactory.decodeFile(new File(AppUtils.getExternalAppDir(context), fileName).getPath());
            } else {
                // New options are made for each download, so onCancelled cancels the current
                // decode.
                decodeOptions = new BitmapFactory.Options();
                myBitmapDownload = BitmapFactory.decodeStream(connection.getInputStream(), null, decodeOptions);
                // Scales to the cover cell dimensions in pixels before saving, so the stored file
                // is at display size rather than the original size.
                myBitmapDownload = scaleBitmap(myBitmapDownload, context.getResources().getDimension(DimenRes.booklist_mylibrary_cell_cover_width), context.getResources().getDimension(DimenRes.booklist_mylibrary_cell_cover_height));
                saveBitmap(context, myBitmapDownload, fileName);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return myBitmapDownload;
    }

    /**
     * When Background work finished
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        // Only whether a bitmap exists is reported; the message is the callback's only sign of
        // failure.
        Bitmap bmToReport = isCancelled() ? null : result;
        if (bmToReport == null)
            callback.onResult("Error downloading image", null);
        else
            callback.onResult(null, null);
    }

    @Override
    protected void onCancelled() {
        if (decodeOptions != null) {
            // Asks BitmapFactory to stop a decode that is in progress; work already past decoding
            // continues.
            decodeOptions.requestCancelDecode();
        }
    }

}
