/*
 * Opens a book as a PDF: the account and book arrive as JSON in the intent extras, and the book's
 * file key picks one of two paths. With no key, the book file is rendered directly in PDFView,
 * with the plain toolbar and a seek bar kept in step by onPageChanged. With a key, a background
 * task reads the page list from metadata.json, clears the app's private files and builds a
 * PdfPagerAdapter. onPostExecute then either shows the error and finishes or calls initViews to
 * wire the pager, encrypted toolbar and seek bar. Toolbars auto-hide through one shared runnable.
 */
package com.bramelia.android.reader.Activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.FullScreenHelper;
import com.bramelia.android.util.SlideAnimations;
import com.bramelia.android.reader.adapters.PdfPagerAdapter;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPdfActivity extends AppCompatActivity implements OnPageChangeListener {

    /**
     * Each controller is null until its own setup method runs, which is why hideBarsRunnable
     * checks both.
     */
    public FullScreenHelper encBarController;
    public FullScreenHelper newBarController;
    public PDFView pdfView;
    public Account currentUser;
    /**
     * Page total for the encrypted pager, set in setupPager; in the plain path the pageCount
     * parameter of onPageChanged shadows it.
     */
    public Integer pageCount = 0;
    private SeekBar seekBar;
    private SeekBar encSeekBar;
    private TextView pageLabel;
    private TextView encPageLabel;
    private Book bookEntry;
    private String fileKey;
    private ViewPager pager;
    private PdfPagerAdapter pagerAdapter;
    /**
     * Filled on the background thread in onCreate before the adapter is built; its size becomes
     * pageCount.
     */
    private ArrayList<File> pageFiles = new ArrayList<>();
    private Handler encBarHandler = new Handler();
    private Handler newBarHandler = new Handler();
    /**
     * Shared by both handlers and hides whichever bar controllers exist when it runs.
     */
    private Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            if (encBarController != null)
                encBarController.hide();
            if (newBarController != null)
                newBarController.hide();
        }
    };

    /**
     * Requires bookEntry and the encrypted layout; the title and subtitle come from the book, and
     * on LOLLIPOP and later a device with a navigation bar gets bottom padding of that bar's
     * height so the bottom bar stays above it.
     */
    private void setupEncToolbar() {
        Toolbar toolbar = findViewById(IdResources.reader_pdf_activity_enc_toolbar);
        toolbar.setNavigationIcon(DrawableRes.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle(bookEntry.getTitle());
        toolbar.setSubtitle(bookEntry.getAuthor());
        encBarController = new FullScreenHelper(this, this.getWindow().getDecorView(), 6);
        encBarController.applyLayoutFlags();
        final View topBar = findViewById(IdResources.reader_pdf_activity_enc_topBar);
        final View bottomBar = findViewById(IdResources.reader_pdf_activity_enc_bottomBar);
        if (AppUtils.hasNavigationBar(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById(IdResources.reader_pdf__bottomBarLayout).setPadding(0, 0, 0, AppUtils.getNavigationBarHeight(this));
                bottomBar.getAlpha();
            }
        }
        // Bars slide in or out over 200 ms whenever the controller reports a visibility change.
        encBarController.setListener(new FullScreenHelper.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    SlideAnimations.slideIntoPlace(topBar, SlideAnimations.DIRECTION_UP, 200);
                    SlideAnimations.slideIntoPlace(bottomBar, SlideAnimations.DIRECTION_DOWN, 200);
                } else {
                    SlideAnimations.slideTo(topBar, SlideAnimations.DIRECTION_UP, 200, false);
                    SlideAnimations.slideTo(bottomBar, SlideAnimations.DIRECTION_DOWN, 200, false);
                }
            }
        });
        // Removing any pending hide first means repeated setup leaves a single hide 2 s later
        // rather than several.
        encBarHandler.removeCallbacks(hideBarsRunnable);
        encBarHandler.postDelayed(hideBarsRunnable, 2000);
    }

    /**
     * Same steps as setupEncToolbar, applied to the plain layout's views, controller and handler.
     */
    private void setupNewToolbar() {
        Toolbar toolbar = findViewById(IdResources.reader_pdf_activity_new_toolbar);
        toolbar.setNavigationIcon(DrawableRes.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle(bookEntry.getTitle());
        toolbar.setSubtitle(bookEntry.getAuthor());
        newBarController = new FullScreenHelper(this, this.getWindow().getDecorView(), 6);
        newBarController.applyLayoutFlags();
        final View topBar = findViewById(IdResources.reader_pdf_activity_new_topBar);
        final View bottomBar = findViewById(IdResources.reader_pdf_new_bottomBar);
        if (AppUtils.hasNavigationBar(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById(IdResources.reader_pdf_new_bottomBarLayout).setPadding(0, 0, 0, AppUtils.getNavigationBarHeight(this));
                bottomBar.getAlpha();
            }
        }
        newBarController.setListener(new FullScreenHelper.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    SlideAnimations.slideIntoPlace(topBar, SlideAnimations.DIRECTION_UP, 200);
                    SlideAnimations.slideIntoPlace(bottomBar, SlideAnimations.DIRECTION_DOWN, 200);
                } else {
                    SlideAnimations.slideTo(topBar, SlideAnimations.DIRECTION_UP, 200, false);
                    SlideAnimations.slideTo(bottomBar, SlideAnimations.DIRECTION_DOWN, 200, false);
                }
            }
        });
        newBarHandler.removeCallbacks(hideBarsRunnable);
        newBarHandler.postDelayed(hideBarsRunnable, 2000);
    }

    private void setupPageSeekBar() {
        // Labels are 1-based over the total, so progress 4 with 10 pages reads "5 / 10".
        encPageLabel.setText("1 / " + pageCount);
        encSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                System.out.println("PROGRESS of SEEKBAR TEST" + progress);
                encPageLabel.setText((progress + 1) + " / " + pageCount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The page switch happens only on release, so dragging just updates the label;
            // setCurrentItem with false jumps without a smooth scroll before the adapter is told
            // the current page.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pager.setCurrentItem(encSeekBar.getProgress(), false);
                pagerAdapter.updatePage(pager.getCurrentItem());
                encPageLabel.setText((lastProgress + 1) + " / " + pageCount);
            }
        });
    }

    /**
     * Assigns pageCount, encSeekBar and encPageLabel, which setupPageSeekBar relies on, so it must
     * run first.
     */
    private void setupPager() {
        pageCount = pageFiles.size();
        encSeekBar = findViewById(IdResources.reader_pdfseekbar2);
        encPageLabel = findViewById(IdResources.reader_pdftextView_seekbar2);
        // Progress is a 0-based page index, so with 10 page files the bar runs 0 to 9.
        encSeekBar.setMax(pageCount - 1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the bar on the page being scrolled; the comparison skips calls that would
                // only fire onProgressChanged again with the same value.
                if (position != encSeekBar.getProgress())
                    encSeekBar.setProgress(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void clearCachedFiles() {
        // fileList lists every file in the app's private files directory, so all of them are
        // deleted, not only this book's.
        for (String filePath : this.fileList()) {
            this.deleteFile(filePath);
        }
    }

    @Override
    public void onPageChanged(int page, final int pageCount) {
        seekBar = findViewById(IdResources.reader_pdfseekbar);
        pageLabel = findViewById(IdResources.reader_pdftextView_seekbar);
        seekBar.setMax(pageCount - 1);
        pageLabel.setText((page + 1) + " / " + pageCount);
        // Only moving the bar when it differs stops a jump made from the bar from setting it
        // again.
        if (page != seekBar.getProgress()) {
            seekBar.setProgress(page);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                pageLabel.setText((progress + 1) + " / " + pageCount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Jumps to lastProgress, the last value seen in onProgressChanged during the drag.
                pdfView.jumpTo(lastProgress);
                pageLabel.setText((lastProgress + 1) + " / " + pageCount);
            }
        });
    }

    /**
     * Tapping the document toggles the plain-layout bars, so setupNewToolbar must have run before
     * a tap or newBarController is null.
     */
    public void loadPdf(File pdfFile) {
        pdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNewBars();
            }
        });

        // Configure the viewer and load the document
        PDFView.Configurator configurator = pdfView.fromFile(pdfFile);
        // Opens on page 0 and reports page changes to onPageChanged, which drives the seek bar.
        configurator.defaultPage(0);
        configurator.onPageChange(this);
        configurator.enableAnnotationRendering(true);
        configurator.onLoad(new com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener() {
            @Override
            public void loadComplete(int page) {
                // The spinner is hidden once the document has loaded.
                ProgressBar progressBar = findViewById(IdResources.reader_pdf_new_progressbar);
                progressBar.setVisibility(View.GONE);
            }
        });
        configurator.enableAntialiasing(true);
        configurator.enableDoubletap(true);
        configurator.enableSwipe(true);
        // Pages are separated by 10 units and fitted by both width and height.
        configurator.spacing(10);
        configurator.pageFitPolicy(com.github.barteksc.pdfviewer.util.FitPolicy.BOTH);
        configurator.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.reader_pdf_activity_new);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Both extras are JSON strings stored under ReaderActivity's keys and turned back into
            // objects with Gson.
            currentUser = new Gson().fromJson(bundle.getString(ReaderActivity.USER_EXTRA_KEY), Account.class);
            bookEntry = new Gson().fromJson(bundle.getString(ReaderActivity.BOOK_EXTRA_KEY), Book.class);
            // A null key marks a book that is not encrypted; otherwise the key is handed to the
            // pager adapter.
            fileKey = bookEntry.getFileKey(this, currentUser);
            if (fileKey == null) {
                //Book non encrypted
                pdfView = findViewById(IdResources.pdfView1);
                setupNewToolbar();
                loadPdf(bookEntry.getFile().getAbsoluteFile());
            }

            // The encrypted layout replaces the one set above before the background task starts.
            if (fileKey != null) {
                //Book is encrypted
                setContentView(LayoutIds.reader_pdf_activity_encrypt);
                //Get files on separate thread
                new AsyncTask<String, Integer, String>() {
                    // Runs on AsyncTask's thread pool executor; a null result means success and
                    // any other string is the error to show.
                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            // Here the book's file is a directory holding metadata.json, whose toc
                            // array names the page files inside it.
                            String metadataString = AppUtils.readFile(new File(bookEntry.getFile().getAbsoluteFile(), "metadata.json"));
                            JSONArray pageList = null;
                            try {
                                pageList = new JSONObject(metadataString).getJSONArray("toc");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Rethrown so the outer catch reports it and the task returns its
                                // message.
                                throw e;
                            }
                            // An entry that cannot be read as a string is skipped, so pageFiles
                            // can be shorter than toc.
                            for(int i = 0; i < pageList.length(); i++){
                                try {
                                    pageFiles.add(new File(bookEntry.getFile().getAbsoluteFile(), pageList.getString(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            //Clear cached files
                            clearCachedFiles();
                            //Pager
                            pager = findViewById(IdResources.pager);
                            pagerAdapter = new PdfPagerAdapter(getSupportFragmentManager(), pageFiles, ReadingPdfActivity.this, fileKey, currentUser);
                        } catch (Exception e) {
                            // Any failure in reading or setup is recorded in Crashlytics before
                            // the message is returned.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                            // An exception without a message still counts as an error.
                            return e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String error) {
                        // Runs on the main thread after doInBackground, so the toast, finish or
                        // view setup happen there.
                        if (error != null) {
                            //There was an error, show toast and finish
                            Toast.makeText(ReadingPdfActivity.this, error, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            //Initialize views
                            initViews();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } else {
            // Without extras there is no book or account to open, so the activity reports it and
            // closes.
            Toast.makeText(this, "Error 001: Bundle is empty", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    //Init views for encrypted book
    public void initViews() {
        // The adapter is attached first, then the toolbar, then setupPager, whose fields
        // setupPageSeekBar uses.
        pager.setAdapter(pagerAdapter);
        setupEncToolbar();
        setupPager();
        setupPageSeekBar();
    }

    public void toggleEncBars() {
        // encBarController exists only after setupEncToolbar has run.
        encBarController.toggle();
    }

    public void toggleNewBars() {
        // newBarController exists only after setupNewToolbar has run.
        newBarController.toggle();
    }

}
