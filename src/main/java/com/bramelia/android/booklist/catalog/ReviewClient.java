/*
 * Loads and posts reviews for one book through HttpPostTask and reports the results to a
 * ReviewCallback. loadReviews parses the JSON response with parseReviews, which also fills the
 * count, rating sum and own-review flag that the callback then reads. sendReview only reports
 * success or the server's reply. Both methods build a form-encoded query carrying a fixed
 * api_signature and run on the thread pool executor, and both drop their results when no callback
 * has been set.
 */
package com.bramelia.android.booklist.catalog;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.booklist.model.Review;
import com.bramelia.android.util.HttpPostTask;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewClient {
    private Context context;
    /**
     * reviewCount, ratingSum and hasOwnReview are overwritten by each parseReviews call and read
     * by the loadReviews callback straight after it, so they describe only the latest response.
     */
    private float reviewCount = 0;
    private float ratingSum = 0;
    private boolean hasOwnReview = false;
    private Account session;
    private Book book;
    private ReviewCallback callback;

    public ReviewClient(Context context, Account session, Book book) {
        this.context = context;
        this.session = session;
        this.book = book;
    }

    /**
     * Turns a JSON array of review objects into Review instances, counting them and summing their
     * ratings; the signed-in user's review, matched by username ignoring case, goes to index 0 and
     * the rest keep response order. Ratings 4, 5 and 3 give a count of 3 and a sum of 12.
     */
    private ArrayList<Review> parseReviews(String result) throws ParseException, JSONException {
        reviewCount = 0;
        ratingSum = 0;
        hasOwnReview = false;

        ArrayList<Review> reviews = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(result);

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Review review = new Review(obj);

            ++reviewCount;
            ratingSum += review.getRating();

            if (review.getUserId().equalsIgnoreCase(session.username)) {
                hasOwnReview = true;

                reviews.add(0, review);
            } else {
                reviews.add(review);
            }
        }

        return reviews;
    }

    public void loadReviews() {
        String query = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("book_id", book.getBookId())
                .build().getEncodedQuery();

        HttpPostTask.HttpCallback httpCallback = new HttpPostTask.HttpCallback() {
            @Override
            public void onResult(String result, String headerValue) {
                // A null result is reported as common_error_msg; the literal body false means no
                // reviews and yields an empty list with zero total and zero average.
                if (result == null) {
                    if (callback == null) {
                        return;
                    }

                    callback.onError(context.getString(StringIds.common_error_msg));
                } else {
                    try {
                        if (result.equalsIgnoreCase("false")) {
                            if (callback != null) {
                                callback.onReviews(new ArrayList<Review>(), 0, 0, false);
                            }
                        } else {

                            ArrayList<Review> reviews = parseReviews(result);

                            if (callback != null) {
                                // The average is ratingSum / reviewCount, so 12 / 3 = 4 in the
                                // example above; an empty array makes it 0f / 0f, which is NaN in
                                // Java.
                                callback.onReviews(reviews, (int) reviewCount, ratingSum / reviewCount, hasOwnReview);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (callback == null) {
                            return;
                        }

                        // Malformed JSON, or a Review that fails to build from its object, lands
                        // here and is reported as login_authenticate_error_server.
                        callback.onError(context.getString(StringIds.login_authenticate_error_server));
                    }
                }
            }
        };

        HttpPostTask task = new HttpPostTask(query, httpCallback);
        // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of queueing
        // behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.bookshop.example/index.php/api/get_reviews");
    }

    /**
     * Posts a rating, title and text for this book under the session username; the rating is sent
     * through String.valueOf, so 4.5f becomes 4.5. A body of success is reported as onReviews with
     * an empty list and the flag true, and any other body is passed to onError as the message.
     */
    public void sendReview(float rating, String title, String content) {
        String query = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("book_id", book.getBookId())
                .appendQueryParameter("user_id", session.username)
                .appendQueryParameter("star", String.valueOf(rating))
                .appendQueryParameter("title", title)
                .appendQueryParameter("content", content)
                .build().getEncodedQuery();

        HttpPostTask.HttpCallback httpCallback = new HttpPostTask.HttpCallback() {
            @Override
            public void onResult(String result, String headerValue) {
                if (result == null) {
                    if (callback != null) {
                        callback.onError(context.getString(StringIds.common_error_msg));
                    }
                } else if (result.equalsIgnoreCase("success")) {
                    if (callback != null) {
                        callback.onReviews(new ArrayList<Review>(), 0, 0, true);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result);
                    }
                }
            }
        };

        HttpPostTask task = new HttpPostTask(query, httpCallback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.bookshop.example/index.php/api/send_review");
    }

    /**
     * Without a callback every result of loadReviews and sendReview is dropped, so set it before
     * starting either.
     */
    public void setCallback(ReviewCallback callback) {
        this.callback = callback;
    }

    public interface ReviewCallback {
        /**
         * The flag tells whether the user's own review is in the list when loading, and is true
         * after a successful send.
         */
        void onReviews(ArrayList<Review> reviews, int total, float avg, boolean hasNewReview);

        void onError(String msg);
    }

}
