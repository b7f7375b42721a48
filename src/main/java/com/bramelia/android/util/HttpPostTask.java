package com.bramelia.android.util;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous background task for an http "post".
 * Assumes the request just wants to collect back text data.
 *
 */
public class HttpPostTask extends AsyncTask<String, Integer, String> {
    /**
     * With null, the request is sent without a body, as a GET.
     */
    private String postData;
    /**
     * Set on the background thread in fetchContent and read in onPostExecute, which AsyncTask runs
     * afterwards.
     */
    private String headerValue = null;

    private HttpCallback callback;

    public HttpPostTask(String postData, HttpCallback callback) {
        this.postData = postData;
        this.callback = callback;
    }

    /**
     * Support class to hold all processed data from http request.
     */
    public static class HttpReply {
        public String body;
        public String headerValue;

        HttpReply(String body, String headerValue) {
            this.body = body;
            this.headerValue = headerValue;
        }
    }

    /**
     * Given a url collect the text at that location.
     *
     * @param postData         posted data (urlencoded)
     * @param extraHeaderName name of the extra header entry to read
     * @return the data at that url or null if something goes wrong
     */
    public static @Nullable
    HttpReply sendPost(String url, String postData, String extraHeaderName) {
        HttpURLConnection conn = null;

        try {
            Log.d("SendHttpPost", "url: " + url +
                    " post-data " + postData +
                    " extra " + extraHeaderName);
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (postData != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The length must equal the bytes PrintWriter writes, and both use the default
                // charset. For example, "a=é" is 3 chars but 4 bytes in UTF-8.
                conn.setFixedLengthStreamingMode(postData.getBytes().length);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(postData);
                out.close();
            }

            int responseCode = conn.getResponseCode();
            // Only 200 yields a reply. Any other code, including other 2xx codes, returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // ignore missing header value
                String headerValue = null;
                try {
                    // A missing header gives null.
                    headerValue = conn.getHeaderField(extraHeaderName);
                } catch (Exception e) {
                    // ignore it
                }
                String bodyText = AppUtils.readStream(new BufferedInputStream(conn.getInputStream()));
                HttpReply reply = new HttpReply(bodyText, headerValue);
                Log.d("sendHttpPost", "reply: " + reply);
                return reply;
            }
        } catch (Exception e) {
            Log.d("sendHttpPost", "Exception: " + e);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // The connection is disconnected on every path, including after an exception.
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(String... params) {

        return fetchContent(params);
    }

    @Override
    protected void onPostExecute(String result) {
        // On cancel the body becomes null, but the header value is still passed on.
        String resultText = isCancelled() ? null : result;
        if (callback != null) {
            callback.onResult(resultText, headerValue);
        }
    }

    /**
     * Interface to clients
     */
    public interface HttpCallback {
        void onResult(@Nullable String body, @Nullable String headerValue);
    }

    public String fetchContent(String... params) {

        // params[0] is the URL. The Book-Key response header is kept for the callback.
        HttpReply reply = sendPost(params[0], postData, "Book-Key");
        if (reply != null) {
            headerValue = reply.headerValue;
            return reply.body;
        }
        return null;
    }


}
