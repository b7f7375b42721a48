/*
 * Lets a user write one review of a Book, with the Book and the Account read from Gson JSON
 * extras. It first loads the book's reviews through ReviewClient and shows the form only when the
 * result says the user has none yet; otherwise it leaves at once through finishReview. Submitting
 * checks the three fields, sends them through a new ReviewClient and, on success, also ends in
 * finishReview. Each network step shows a non-cancelable progress dialog, which both callbacks
 * dismiss.
 */
package com.bramelia.android.booklist.Activties;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.AppStyles;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.ReviewClient;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.booklist.model.Review;
import com.bramelia.android.util.DialogUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ReviewActivity extends AppCompatActivity {
	private Account user;
	private Book item;
	/**
	 * Read from TAG_USE_ACTIVITY_RESULT, false when absent; picks which of finishReview's two
	 * paths runs.
	 */
	private boolean useActivityResult;
	/**
	 * Read from TAG_NOMODIFY, false when absent; only passed on to showDetails.
	 */
	private boolean noModify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		item = new Gson().fromJson(getIntent().getExtras().getString("BOOKLIST_TAG_BOOKLIST_ITEM"), Book.class);
		user = new Gson().fromJson(getIntent().getExtras().getString("https://api.e-sentral.com/index.php/devlogin/login"), Account.class);
		useActivityResult = getIntent().getExtras().getBoolean("TAG_USE_ACTIVITY_RESULT", false);
		noModify = getIntent().getExtras().getBoolean("TAG_NOMODIFY", false);
		// No layout is set here. The content view is set only once loading shows the user has no
		// review, so an error or an existing review closes the screen without ever showing a form.
		loadReview();
	}
	private void loadReview() {
		ReviewClient client = new ReviewClient(this, user, item);
		final ProgressDialog dialog = DialogUtils.createProgressDialog(this, "Loading...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		client.setCallback(new ReviewClient.ReviewCallback() {
				@Override
				public void onError(String error) {
					dialog.dismiss();
					Toast.makeText(ReviewActivity.this, error, Toast.LENGTH_SHORT).show();
					// A load failure ends the activity, unlike a submit failure, which keeps the
					// form open for another try.
					ReviewActivity.this.finish();
				}
				@Override
				public void onReviews(ArrayList<Review> reviews, int reviewCount, float ratingAvg, boolean myReview) {
					dialog.dismiss();
					if (myReview) {
						Toast.makeText(ReviewActivity.this, "You have already reviewed this book.", Toast.LENGTH_LONG).show();
						finishReview();
					} else {
						// The layout is set before setupToolbar because its findViewById needs the
						// inflated toolbar.
						setContentView(LayoutIds.booklist_review);
						setupToolbar();
					}
				}
			});
		dialog.show();
		client.loadReviews();
	}
	private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(IdResources.toolbar);
        toolbar.setTitle(getTitle());
		toolbar.setNavigationIcon(DrawableRes.ic_close_white_24dp);
		toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		// This menu's login_newuser_submit item is the submit action here.
		toolbar.inflateMenu(MenuIds.login_newuser_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == IdResources.login_newuser_submit) {
						submitReview();
						return true;
					}
					return false;
				}
			});
	}
	private void submitReview() {
		final RatingBar ratingBar = (RatingBar) findViewById(IdResources.booklist_review_ratingbar);
		final TextView title = (TextView) findViewById(IdResources.booklist_review_titleTextview);
		final TextView comment = (TextView) findViewById(IdResources.booklist_review_detailsTextview);
		// A rating of 0 means no stars were set. Any of the three conditions stops the submit
		// before a client is made and shows only an OK dialog.
		if (ratingBar.getRating() == 0 || title.getText().toString().isEmpty() || comment.getText().toString().isEmpty()) { // Fields are empty
			new MaterialAlertDialogBuilder(ReviewActivity.this, AppStyles.AlertDialogCustoms).setTitle("Incomplete Form!").setMessage("Rating, Title and Comment cannot be empty.").setPositiveButton(getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Do nothing
					}
				}).show();
			return;
		}
		ReviewClient client = new ReviewClient(this, user, item);
		final ProgressDialog dialog = DialogUtils.createProgressDialog(this, "Submitting...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		client.setCallback(new ReviewClient.ReviewCallback() {
				@Override
				public void onError(String error) {
					// The form and its input stay as they are, so the user can correct them and
					// submit again.
					dialog.dismiss();
					new MaterialAlertDialogBuilder(ReviewActivity.this, AppStyles.AlertDialogCustoms).setTitle(getString(StringIds.common_error_title)).setMessage(error).setPositiveButton(getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Do nothing
							}
						}).show();
				}
				@Override
				public void onReviews(ArrayList<Review> reviews, int reviewCount, float ratingAvg, boolean myReview) {
					dialog.dismiss();
					finishReview();
				}
			});
		dialog.show();
		// On success the reviews callback is the only signal; its arguments are ignored and
		// finishReview runs.
		client.sendReview(ratingBar.getRating(), title.getText().toString(), comment.getText().toString());
	}
	/**
	 * With useActivityResult, it reports RESULT_OK and closes. Otherwise it finishes and then
	 * shows the book's details with noModify. finish() only marks the activity as finishing, so
	 * showDetails still runs.
	 */
	private void finishReview() {
		if (useActivityResult) {
			setResult(RESULT_OK);
			finish();
		} else {
			BookActionHandler actionHandler = new BookActionHandler(this, user, null);
			finish();
			actionHandler.showDetails(item, noModify);
		}
	}
}
