/*
 * Shows one book's details and reader reviews, and drives a single action button whose label
 * follows the book's download state. The book, the account and an optional beacon tag arrive as
 * intent extras, with the book and account as JSON. bindBookDetails fills the fixed fields,
 * updateButtons sets the button for the current mode, and loadReviews fetches reviews through
 * ReviewClient to fill the list, the rating and the add-review button. Button state is refreshed
 * when BookActionHandler reports a change, and on each download broadcast received while the
 * screen is resumed.
 */
package com.bramelia.android.booklist.Activties;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.adapter.ReviewAdapter;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.catalog.ReviewClient;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.booklist.model.Review;
import com.bramelia.android.common.Views.CoverImageView;
import com.bramelia.android.account.Account;
import com.bramelia.android.util.DialogUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class BookIistInfoActivity extends AppCompatActivity {

    private Book book;
    private Account account;
    /**
     * Non-null only when the screen was opened from a beacon; it switches the button to a borrow
     * label and hides the options icon.
     */
    private String beaconTagUuid;
    private BookActionHandler actionHandler;

    /**
     * Refreshes the button and status views on every broadcast matching the filter set in
     * onResume; the intent's content is not read.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateButtons(account);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.booklist_info_activity);

        // GET EXTRAS
        book = new Gson().fromJson(getIntent().getExtras().getString("BOOKLIST_TAG_BOOKLIST_ITEM"), Book.class);
        // The book and the account are both deserialized from JSON extras, so both extras must be
        // present; the account is then used by updateButtons, the review client and the action
        // handler.
        account = new Gson().fromJson(getIntent().getExtras().getString("https://api.e-sentral.com/index.php/devlogin/login"), Account.class);
        beaconTagUuid = getIntent().getExtras().getString("BEACON_TAG_UUID");

        // TOOLBAR
        Toolbar toolbar = findViewById(IdResources.toolbar);
        toolbar.setTitle(getString(StringIds.common_about));
        toolbar.setNavigationIcon(DrawableRes.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The options click listener set in this call reads actionHandler only when it is clicked,
        // so the handler can be created after this call.
        bindBookDetails();


        actionHandler = new BookActionHandler(this, account, new BookActionHandler.BookActionListener() {
            @Override
            public void onBooksChanged() {
                updateButtons(account);
            }
        });

        // Sets the initial button state; later refreshes come from onBooksChanged and from the
        // download receiver.
        updateButtons(account);

        // The same flag both shows the blocking progress dialog and, once reviews arrive, scrolls
        // the page down to them.
        boolean gotoReview = getIntent().getExtras().getBoolean("TAG_GOTOREVIEW", false);
        loadReviews(gotoReview);
    }

    /**
     * Picks one of three modes in fixed priority: beacon borrow first, then a read-only view when
     * TAG_NOMODIFY is set, otherwise the stored download status. Views are looked up on each call,
     * so it can run from the receiver or the listener at any time after setContentView.
     */
    private void updateButtons(Account account) {
        ProgressBar progressBar = findViewById(IdResources.booklist_info_activity_progressBar_status);
        ImageView statusImage = findViewById(IdResources.booklist_info_activity_imageview_status);
        Button button = findViewById(IdResources.booklist_info_activity_button_getbook);

        if (beaconTagUuid != null) { // opened from a beacon: borrow instead of download
            progressBar.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
            button.setText(StringIds.common_borrow);

        } else if (getIntent().getExtras().getBoolean("TAG_NOMODIFY", false)) { // read-only view
            progressBar.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
            button.setVisibility(View.GONE);

        } else {
            // The status is looked up by account username and book id; 1 shows the progress bar
            // with a cancel label, 2 shows the done icon with a read label, and any other value
            // leaves the views as they were.
            int bookStatus = BookDownloadService.getBookStatus(this, account.username, book.getBookId());

            switch (bookStatus) {
                case 0: // ready to download
                    progressBar.setVisibility(View.GONE);
                    statusImage.setVisibility(View.GONE);
                    button.setText(StringIds.common_download);
                    break;
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(DrawableRes.ic_downloading);
                    statusImage.setVisibility(View.VISIBLE);
                    button.setText(StringIds.common_cancel);
                    break;
                case 2:
                    statusImage.setImageResource(DrawableRes.ic_download_done);
                    statusImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    button.setText(StringIds.common_read);
                    break;
            }
        }
    }

    private void showReviews(ArrayList<Review> reviews) {
        RecyclerView recyclerView = findViewById(IdResources.booklist_info_activity_recyclerview);

        // Auto-measure lets the list take its height from its items rather than from a fixed size.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // A new adapter is built on each call, so a reload replaces the whole list rather than
        // appending to it.
        ReviewAdapter adapter = new ReviewAdapter(reviews, account);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Registers the callback before starting the request; with showProgress false, errors are
     * dropped without a message and the page does not scroll.
     */
    private void loadReviews(final boolean showProgress) {
        ReviewClient reviewClient = new ReviewClient(this, account, book);

        // progress dialog
        final ProgressDialog progressDialog = DialogUtils.createProgressDialog(this, "Loading...");
        // The dialog cannot be closed by back or by an outside touch, so it stays up until the
        // callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        reviewClient.setCallback(new ReviewClient.ReviewCallback() {
            @Override
            public void onError(String message) {
                if (showProgress) {
                    progressDialog.dismiss();
                    Toast.makeText(BookIistInfoActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onReviews(final ArrayList<Review> reviews, int total, float rating, boolean hasOwnReview) {
                showReviews(reviews);

                RatingBar ratingBar = findViewById(IdResources.booklist_info_activity_ratingbar);
                TextView textViewRating = findViewById(IdResources.booklist_info_activity_textview_rating);

                ratingBar.setVisibility(View.VISIBLE);
                textViewRating.setVisibility(View.VISIBLE);

                // When hasOwnReview is true the add-review button is hidden; otherwise it is shown.
                if (hasOwnReview)
                    findViewById(IdResources.booklist_info_activity_Imagebutton_addreview).setVisibility(View.GONE);
                else
                    findViewById(IdResources.booklist_info_activity_Imagebutton_addreview).setVisibility(View.VISIBLE);

                // With no reviews, the bar and the count text keep whatever they already showed;
                // with total 12 and rating 4.5 the text reads "(12 Reviews)" and the bar shows
                // 4.5.
                if (reviews.size() > 0) {
                    ratingBar.setRating(rating);
                    textViewRating.setText("(" + total + " Reviews)");
                }

                if (showProgress) {
                    progressDialog.dismiss();

                    // scroll down to the reviews
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The 100 ms delay lets the list lay out with its new adapter before
                            // its position is read; the target is the list's top plus 100 px, so a
                            // list at y 640.5 gives a scroll to 740.
                            NestedScrollView nestedScrollView = findViewById(IdResources.booklist_info_activity_scrollview);
                            RecyclerView recyclerView = findViewById(IdResources.booklist_info_activity_recyclerview);
                            nestedScrollView.smoothScrollTo(0, (int) recyclerView.getY() + 100);
                        }
                    }, 100L);
                }
            }
        });

        // Shown only after the callback is set and before loading starts, so a dismiss from the
        // callback always follows this show.
        if (showProgress) progressDialog.show();
        reviewClient.loadReviews();
    }

    private void bindBookDetails() {
        // COVER IMAGE
        CoverImageView coverImage = findViewById(IdResources.booklist_info_activity_imageview_cover);
        coverImage.loadCover(book, null, CoverImageView.TYPE_STILL_2);

        // Options
        ImageView optionButton = findViewById(IdResources.booklist_info_activity_imageview_options);
        // The icon is hidden for beacon-opened books, but its click listener is still attached.
        if (beaconTagUuid != null) optionButton.setVisibility(View.GONE);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionHandler.showOptions(v, book, true);
            }
        });

        // TITLE
        TextView title = findViewById(IdResources.booklist_info_activity_textview_title);
        title.setText(book.getTitle());

        // AUTHOR
        TextView author = findViewById(IdResources.booklist_info_activity_textview_author);
        author.setText(book.getAuthor());

        // PUBLISHER
        TextView publisher = findViewById(IdResources.booklist_info_activity_textview_publisher);
        publisher.setText(book.getPublisher());

        // ISBN
        TextView isbn = findViewById(IdResources.booklist_info_activity_textview_isbn);
        isbn.setText(book.getIsbn());

        // TYPE
        TextView type = findViewById(IdResources.booklist_info_activity_textview_type);
        type.setText(book.getFormat());

        // CATEGORY
        TextView category = findViewById(IdResources.booklist_info_activity_textview_category);
        // Quotes and square brackets are stripped from the source before the lookup, so
        // ["fiction"] becomes fiction and ["a","b"] becomes a,b.
        category.setText(BookListController.getCategoryName(this, book.getSource().replace("\"", "").replace("[", "").replace("]", "")));

        // SYNOPSIS
        TextView synopsis = findViewById(IdResources.booklist_info_activity_textView_synopsis);
        String synopsisTxt = book.getSynopsis();
        // An empty synopsis is replaced by a fixed placeholder text.
        if (synopsisTxt.isEmpty()) synopsisTxt = "No synopsis available.";
        synopsis.setText(synopsisTxt);
    }

    /**
     * Takes a View so it can act as a click handler; the two flags are passed to reviewBook as
     * they stand.
     */
    public void addReview(View v) {
        actionHandler.reviewBook(book, true, false);
    }

    public void getBook(View v) {
        // The cover view is handed to openBook together with the book.
        CoverImageView coverImageView = findViewById(IdResources.booklist_info_activity_imageview_cover);
        // A beacon-opened book is borrowed through the same download (no separate borrow call
        // exists); the button follows the download status: download, cancel or read.
        actionHandler.openBook(book, coverImageView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1223 triggers a reload, and that reload shows the dialog
        // and scrolls to the reviews.
        if (requestCode == 1223 && resultCode == RESULT_OK) {
            loadReviews(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver runs only while the screen is
        // in the foreground.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(downloadReceiver, new IntentFilter("com.bramelia.android.Book_Download_Service"));
    }
}
