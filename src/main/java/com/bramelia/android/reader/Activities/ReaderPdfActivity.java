/*
 * Opens a PDF book for reading with a MuPDF page view, auto-hiding top and bottom bars, a page
 * seek bar and a contents dialog. Account and book arrive as JSON in the intent extras. The book
 * model is built on a background thread after the app's private files are cleared, and only when
 * that succeeds are the views set up, so every view method relies on bookModel being set. Each
 * page change is saved as the last visited page, mirrored in the seek bar and reported as an
 * analytics event. Leaving first slides the loading cover back in, and the private files are
 * cleared again on destroy.
 */
package com.bramelia.android.reader.Activities;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.bramelia.android.BaseApplication;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.FullScreenHelper;
import com.bramelia.android.util.SlideAnimations;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.PdfBook;
import com.bramelia.android.reader.adapters.PdfPageAdapter;
import com.bramelia.android.reader.dialogs.ReaderPdfTocFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

public class ReaderPdfActivity extends AppCompatActivity {

    private SeekBar seekBar;
    private View loadingView;
    private ImageView coverView;
    private MuPDFReaderView pdfView;
    private Book book;
    private GestureDetectorCompat gestureDetector;
    public Account currentUser;
    /**
     * Set only by the delayed runnable in onBackPressed, so the second pass through onBackPressed
     * leaves the screen.
     */
    private boolean exitConfirmed;
    public PdfBook bookModel;
    public FullScreenHelper controlsHelper;
    private Handler handler = new Handler();
    /**
     * Posted after setup to hide the bars after two seconds; it does nothing while controlsHelper
     * is still null.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (controlsHelper != null) {
                controlsHelper.enterFullScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.reader_pdf_activity);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Account and book are sent as Gson JSON strings under the ReaderActivity keys.
            currentUser = new Gson().fromJson(bundle.getString(ReaderActivity.USER_EXTRA_KEY), Account.class);
            book = new Gson().fromJson(bundle.getString(ReaderActivity.BOOK_EXTRA_KEY), Book.class);
            // The cover shows at half opacity while the book loads.
            showCover(book.getCoverFile());
            new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // Every file in the app's private files directory is deleted before the
                        // model is built.
                        deleteCachedFiles();
                        bookModel = new PdfBook(ReaderPdfActivity.this, currentUser, book);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception without a message still counts as an error.
                        return e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                    // A null result signals success to onPostExecute.
                    return null;
                }

                @Override
                protected void onPostExecute(String errorMsg) {
                    // Runs on the UI thread: an error message is shown and the activity closed,
                    // otherwise the views are built with the loaded model.
                    if (errorMsg != null) {
                        Toast.makeText(ReaderPdfActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        finish();
                    } else
                        initViews();
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});

        } else {
            Toast.makeText(this, "Error 001: Bundle is empty", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * setupPdfView creates pdfView, setupControls creates controlsHelper and setupToolbar creates
     * seekBar, all of which onMoveToChild uses, before the view is moved to the last visited page.
     */
    private void initViews() {
        setupPdfView();
        setupControls();
        setupToolbar();
        showLoading();
        pdfView.setDisplayedViewIndex(bookModel.getLastVisitedPage());
    }

    private void setupControls() {
        controlsHelper = new FullScreenHelper(this, getWindow().getDecorView(), 6);
        controlsHelper.applyLayoutFlags();

        final View topBar = findViewById(IdResources.reader_pdf_topBar);
        final View bottomBar = findViewById(IdResources.reader_pdf_bottomBar);

        // The bottom bar layout is padded by the navigation bar height so it sits above that bar
        // on Lollipop and later.
        if (AppUtils.hasNavigationBar(ReaderPdfActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(IdResources.reader_pdf_bottomBarLayout).setPadding(0, 0, 0, AppUtils.getNavigationBarHeight(ReaderPdfActivity.this));
            bottomBar.getAlpha();
        }
        controlsHelper.setListener(new FullScreenHelper.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Bars slide in from the top and bottom edges over 200 ms when controls show and
                // slide back out when they hide.
                if (visible) {
                    SlideAnimations.slideIntoPlace(topBar, SlideAnimations.DIRECTION_UP, 200);
                    SlideAnimations.slideIntoPlace(bottomBar, SlideAnimations.DIRECTION_DOWN, 200);
                } else {
                    SlideAnimations.slideTo(topBar, SlideAnimations.DIRECTION_UP, 200, false);
                    SlideAnimations.slideTo(bottomBar, SlideAnimations.DIRECTION_DOWN, 200, false);
                }

            }
        });

        //hide bars if no touch is there
        handler.removeCallbacks(hideControlsRunnable);
        // The earlier pending hide is removed first so only one is queued.
        handler.postDelayed(hideControlsRunnable, 2000);
    }

    private void setupPdfView() {
        // Each page change saves the page, syncs the seek bar, hides the bars and sends an
        // analytics event.
        pdfView = new MuPDFReaderView(ReaderPdfActivity.this) {
            @Override
            protected void onMoveToChild(int page) {
                super.onMoveToChild(page);
                bookModel.saveLastVisitedPage(page);
                seekBar.setProgress(page);
                controlsHelper.enterFullScreen();
                trackPageChanged();
            }
        };
        pdfView.setAdapter(new PdfPageAdapter(ReaderPdfActivity.this, bookModel));
        ((LinearLayout) findViewById(IdResources.reader_pdf_pdflayout)).addView(pdfView);

        gestureDetector = new GestureDetectorCompat(ReaderPdfActivity.this, new GestureHandler());
        // All touches on the page view go through the gesture detector, whose return value tells
        // the view whether the touch was consumed.
        pdfView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Deletes every file returned by fileList in the app's private files directory; it runs before
     * loading and again in onDestroy.
     */
    private void deleteCachedFiles() {
        for (String file : fileList()) {
            deleteFile(file);
        }
    }

    private void showCover(File coverFile) {
        coverView = findViewById(IdResources.reader_pdf_imageview_loadingCover);
        coverView.setAlpha(0.5f);
        loadingView = findViewById(IdResources.reader_pdf_layout_loading);
        // Without an existing cover file the image view keeps what the layout sets.
        if (coverFile != null && coverFile.exists()) {
            try {
                coverView.setImageURI(Uri.fromFile(coverFile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(IdResources.reader_pdf_toolbar);
        toolbar.setNavigationIcon(DrawableRes.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle(book.getTitle());
        toolbar.setSubtitle(book.getAuthor());

        findViewById(IdResources.reader_pdf_imageButton_toc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderPdfTocFragment.newInstance(v).show(getSupportFragmentManager(), "");
            }
        });

        seekBar = findViewById(IdResources.reader_pdf_seekbar);
        // Seek positions are zero-based page indexes, so a 120-page book gives a range of 0 to
        // 119.
        seekBar.setMax(bookModel.getPageCount() - 1);

        final TextView pageLabel = findViewById(IdResources.reader_pdf_textView_seekbar);
        pageLabel.setText("1 / " + bookModel.getPageCount());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows one-based numbers, e.g. progress 0 shows "1 / 120".
                pageLabel.setText(String.valueOf(progress + 1) + " / " + bookModel.getPageCount());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The page only changes when the drag is released, not while dragging.
                pdfView.setDisplayedViewIndex(seekBar.getProgress());
            }
        });
    }

    public void showPage(int page) {
        pdfView.setDisplayedViewIndex(page);
    }

    /**
     * The first back press slides the loading view back over the pages; 400 ms later the runnable
     * sets exitConfirmed and calls this method again to perform the real back navigation.
     */
    @Override
    public void onBackPressed() {
        if (exitConfirmed)
            super.onBackPressed();
        else {
            SlideAnimations.slideIntoPlace(loadingView, SlideAnimations.DIRECTION_LEFT, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitConfirmed = true;
                    onBackPressed();
                }
            }, 400);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pdfView != null) {
            // Lets the page view redraw its pages for the new configuration.
            pdfView.refresh(false);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteCachedFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view carrying user, book id, app name and library id in custom dimensions
        // 1, 2, 3 and 5.
        Tracker t = ((BaseApplication) getApplication()).getTracker();
        t.setScreenName("PDF Reader");

        // Send a screen view.
        HitBuilders.ScreenViewBuilder screenView = new HitBuilders.ScreenViewBuilder();
        screenView.setCustomDimension(1, currentUser.username);
        screenView.setCustomDimension(2, book.getBookId());
        screenView.setCustomDimension(3, getString(StringIds.app_name));
        screenView.setCustomDimension(5, book.getLibId());
        t.send(screenView.build());
    }

    public void showLoading() {
        if (loadingView == null)
            loadingView = findViewById(IdResources.reader_pdf_layout_loading);
        // A non-zero translation means the loading view has already been moved, so no second slide
        // is scheduled.
        if (loadingView.getTranslationX() != 0)
            return;
        // After 700 ms the cover goes fully opaque, the progress bar scales down and the loading
        // view slides off to the left.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                coverView.setAlpha(1f);
                SlideAnimations.scaleDown(findViewById(IdResources.reader_pdf_progressbar_loading), 50);
                SlideAnimations.slideTo(loadingView, SlideAnimations.DIRECTION_LEFT, 200, true);
            }
        }, 700);
    }

    public ArrayList<Bookmark> getBookmarks() {
        return bookModel.loadBookmarks(this);
    }

    /**
     * Sends an event labelled with the book id and carrying the same custom dimensions as the
     * screen view.
     */
    public void trackPageChanged() {
        // Get tracker.
        Tracker t = ((BaseApplication) getApplication()).getTracker();

        // Send a page-change event.
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Reader Statistics");
        event.setAction("Page Changed");
        event.setLabel(book.getBookId());
        event.setCustomDimension(1, currentUser.username);
        event.setCustomDimension(2, book.getBookId());
        event.setCustomDimension(3, getString(StringIds.app_name));
        event.setCustomDimension(5, book.getLibId());
        t.send(event.build());
    }

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        androidx.appcompat.view.ActionMode actionMode;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (actionMode != null)
                actionMode.finish();

            return super.onSingleTapUp(e);
        }

        /**
         * Only double taps at least 40 pixels from the sides and 70 from the top and bottom toggle
         * the bars; e.g. on a 1080 by 1920 view, x must lie between 40 and 1040 and y between 70
         * and 1850. The tap is consumed either way.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            float verticalMargin = 70;
            float sideMargin = 40;
            float width = pdfView.getWidth();
            float height = pdfView.getHeight();
            float x = event.getX();
            float y = event.getY();
            if (x > sideMargin && x < width - sideMargin && y > verticalMargin && y < height - verticalMargin)
                toggleControls();
            return true;
        }

        void toggleControls() {
            controlsHelper.toggle();
        }
    }


}
