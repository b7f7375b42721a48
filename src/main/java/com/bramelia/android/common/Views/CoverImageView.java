/*
 * Shows a book cover, either straight from the cover file on disk or after a BitmapLoader task
 * fetches it from the book's cover URL. coverId records the book this view was last asked to show.
 * Because the view can be reused for another book while a fetch runs, the callback and loadBitmap
 * check that id before drawing. Each new load cancels the pending task. An optional TextView shows
 * "loading" text, or title and author when the fetch fails.
 */
package com.bramelia.android.common.Views;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.BitmapLoader;
import com.bramelia.android.util.HttpPostTask;

import java.io.File;

/**
 * Cover Image View with Cache
 * 
 */
public class CoverImageView extends ImageView {
	
	/**
	 * The pending cover fetch, or null when none is running.
	 */
	private BitmapLoader loadTask;
	/**
	 * Id of the book most recently requested; late results for any other id are ignored.
	 */
	private String coverId;
	
	/**
	 * For the still types the file is decoded through Glide; for any other type value it is set by
	 * URI.
	 */
	public static int TYPE_STILL_1 = 1;
	public static int TYPE_STILL_2 = 2;
	public static int TYPE_STILL_3 = 3;
	private Context context;
	private float heightPx;
	private float widthPx;
	
	public CoverImageView(Context context) {
		super(context);
		this.context = context;
		initSize();
	}
	
	public CoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSize();
	}
	
	public CoverImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initSize();
	}
	
	private void initSize() {
		// Converts a 170x240 dp cover to pixels; at density 2.0 that gives 340x480, the size Glide
		// scales to.
		heightPx = 240 * getResources().getDisplayMetrics().density;
		widthPx = 170 * getResources().getDisplayMetrics().density;
	}
	
	public void loadCover(final Book book, final TextView tvCover, final int type) {
		if (loadTask != null) {
			// Cancelling the earlier fetch stops it from finishing after a newer book has been
			// bound here.
			loadTask.cancel(true);
		}

		final File file = book.getCoverFile();
		setCoverId(book.getBookId());
		// Clears the image first, so a reused view does not show the previous book's cover while
		// this one loads.
		setImageResource(DrawableRes.empty);
		
		if (file.exists()) {
			if(type == TYPE_STILL_1 || type == TYPE_STILL_2 || type == TYPE_STILL_3) {
				loadBitmap(file.getAbsolutePath(), book.getBookId());
			} else {
				System.out.println("is gif : set image uri");
				setImageURI(Uri.fromFile(file));
			}
			if (tvCover != null) {
				tvCover.setVisibility(View.GONE);
			}
		} else {
			if (tvCover != null) {
				tvCover.setVisibility(View.VISIBLE);
				tvCover.setText(getContext().getString(StringIds.common_loading));
			}
			// Clears loadTask, then acts only if this view still shows the same book. On success
			// it draws from the same cover file path; on error it shows "title\n\nby\n\nauthor" in
			// tvCover.
			HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {

				@Override
				public void onResult(String error, String result) {
					loadTask = null;
					if (getCoverId().equalsIgnoreCase(book.getBookId())) {
						if (error == null) {
							if(type == TYPE_STILL_1 || type == TYPE_STILL_2) {
								loadBitmap(file.getAbsolutePath(), book.getBookId());
							} else {
								setImageURI(Uri.fromFile(file));
							}	
							if (tvCover != null) {
								tvCover.setVisibility(View.GONE);
							}
						} else {							
							if (tvCover != null) {
								tvCover.setVisibility(View.VISIBLE);
								String text = book.getTitle()+ "\n\nby\n\n" + book.getAuthor();
								tvCover.setText(text);
							}
						}
					}
				}
			};
			loadTask = new BitmapLoader(getContext(), book.getBookId(), callback);
			try {
				// The thread pool executor lets several covers fetch in parallel instead of one
				// after another. If starting fails, the error is printed and the view keeps its
				// blank image.
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book.getCoverUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void loadBitmap(String filePath, String bookID) {
		// Draws only if bookID still matches coverId, ignoring case. Glide scales and centre-crops
		// the image to the size set in initSize.
		if(bookID.equalsIgnoreCase(coverId)) {
			Glide.with(context).load(filePath)
		    .apply(new RequestOptions().override(Math.round(widthPx),Math.round(heightPx)).centerCrop())
		    .into(this);
		}
	}

	public String getCoverId() {
		return coverId;
	}

	public void setCoverId(String coverId) {
		this.coverId = coverId;
	}
	
}
