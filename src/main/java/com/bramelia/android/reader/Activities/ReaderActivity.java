/*
 * Opens a book in a full-screen reader. onCreate decodes the user and book from JSON intent extras
 * and builds the book model on a background thread; only when that succeeds does setupViews wire
 * up orientation, the system-bar overlay, the toolbar with search, the seek bar and the ViewPager.
 * The pager's adapter serves fixed-layout or reflowable page fragments, a blank placeholder until
 * the first page is set, and an end-of-book page unless the white-label flag or the book's
 * siteload flag is set. Page changes come back through the page-change listener and
 * updateProgress, which save the last visited page, move the seek bar, and send page-read events
 * to Firestore plus analytics hits. Edge taps turn pages, and centre double taps toggle the bars.
 */
package com.bramelia.android.reader.Activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.FullScreenHelper;
import com.bramelia.android.util.PreferenceUtils;
import com.bramelia.android.util.SlideAnimations;
import com.bramelia.android.util.TooltipHelper;
import com.bramelia.android.reader.Models.ChapterPosition;
import com.bramelia.android.reader.Models.EpubBook;
import com.bramelia.android.reader.Models.SearchResult;
import com.bramelia.android.reader.Models.TocEntry;
import com.bramelia.android.reader.Views.ReaderViewPager;
import com.bramelia.android.reader.adapters.SearchSuggestionsAdapter;
import com.bramelia.android.reader.dialogs.EndOfBookFragment;
import com.bramelia.android.reader.dialogs.FontSettingsFragment;
import com.bramelia.android.reader.dialogs.ReaderFragment;
import com.bramelia.android.reader.dialogs.ReaderTocFragment;
import com.bramelia.android.reader.dialogs.ReflowableReaderFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for deciding which type of reader to show.
 * Manages viewpager and other listeners
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the user and the book arrive as JSON strings that onCreate decodes with
     * Gson, and the lockdown flag is a boolean that defaults to false.
     */
    public static String BOOK_EXTRA_KEY = "TAG_BOOK";
    public static String USER_EXTRA_KEY = "TAG_USER";
    public static String LOCKDOWN_EXTRA_KEY = "TAG_LOCKDOWN";
    /**
     * Action of the broadcast sent at the end of every updateProgress call.
     */
    public static String PAGE_CHANGED_ACTION = "com.bramelia.android.reader.Activities.ReaderActivity.PAGECHANGEDBROADCAST";
    public EpubBook bookModel; //the book being rendered by this reader
    /**
     * Created in setupSystemUi, so it stays null until the book has loaded; every caller checks it
     * for null for that reason.
     */
    public FullScreenHelper systemUi;
    public ReaderViewPager pager;
    public ReaderPagerAdapter pagerAdapter;
    /**
     * Set true when a double tap toggles the bars or an edge tap turns a page, and reset at the
     * start of every single tap.
     */
    public boolean menuTapped;
    /**
     * In reflowable mode, edge taps go to this listener first; a true return means it handled the
     * turn itself and the pager does not move. While it is null, reflowable edge taps do nothing.
     */
    public PageTurnListener pageTurnListener;
    public Account currentUser;
    public boolean lockdownMode = false;
    /**
     * A single intent instance is reused for every page-changed broadcast.
     */
    public Intent pageChangedIntent = new Intent(PAGE_CHANGED_ACTION);
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    SearchView searchView;
    /**
     * Cleared each time the pager selects a page.
     */
    boolean pageUpdating;
    /**
     * Holds the query of the last search suggestion picked, set just before jumping to that
     * result's page.
     */
    public String searchQuery;
    private Gson gson = new Gson();
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The background book load, cancelled when the second pass of onBackPressed actually closes
     * the activity.
     */
    private AsyncTask loadTask;
    private SeekBar pageSeekBar;
    private TextView pageLabel;
    private View loadingLayout;
    private Book bookInfo;
    /**
     * False on the first back press, which only starts the slide-out animation; it is set true 400
     * ms later so the repeated onBackPressed call really leaves.
     */
    private boolean isClosing;
    private ImageView loadingCover;
    /**
     * Becomes true once the loading screen slides away; before that, page selections and progress
     * updates do not force full screen.
     */
    private boolean pageLoaded = false;
    private PopupWindow guideTip;
    private Handler hideMenuHandler = new Handler();
    /**
     * Hides the bars; scheduleHideMenu removes any pending post before reposting, so only the
     * latest delay takes effect.
     */
    private Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            if (systemUi != null) systemUi.enterFullScreen();
        }
    };
    private Handler pageDelayHandler = new Handler();
    /**
     * Resets pageDelay to 0, posted with the same delay that refreshPagerDelayed stored in
     * pageDelay.
     */
    private Runnable pageDelayRunnable = new Runnable() {
        @Override
        public void run() {
            pageDelay = 0;
        }
    };
    public int pageDelay = 0;
    /**
     * Position inside a chapter to open at, written by goToPageWithOffset and, from the saved
     * in-chapter position, by setCurrentPage when jumping immediately.
     */
    public float pageOffset = 0;
    private Handler lockdownHandler = new Handler();
    private GestureDetectorCompat gestureDetector;
    /**
     * Used in lockdown mode to dismiss system panels with the close-system-dialogs broadcast and
     * then, on API 21 and later, ask ActivityManager to move this task to the front.
     */
    private Runnable bringToFrontRunnable = new Runnable() {
        @Override
        public void run() {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), 0);
            }
        }
    };

    //populate layout as well as pager
    private void setupViews() {
        // Without a file key, the cover comes from the book model.
        if (bookModel.getFileKey(this, currentUser) == null) loadCover(null);

        //set page orientation
        if (bookModel.getOrientation(this) == 1) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else if (bookModel.getOrientation(this) == 2) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        // Order matters: setupSeekBar creates pageChangeListener and setupViewPager attaches it,
        // so swapping those two calls would register a null listener.
        setupSystemUi();

        //gesture code
        gestureDetector = new GestureDetectorCompat(this, new ReaderGestureListener());

        setupToolbar();
        setupSeekBar();
        setupViewPager();

        //restore the last visited page after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCurrentPage(getCurrentPage(), true);
            }
        }, 800);
    }

    /**
     * Configures the seek bar and creates the page-change listener. In fixed layout each step is
     * one chapter; for example, 20 chapters with neither the white-label nor the siteload flag
     * give max 20 (one extra step for the end page) and a label of "1 / 21". In reflowable layout
     * each step is one entry of getPages().
     */
    private void setupSeekBar() {

        ImageButton tocButton = findViewById(R.id.reader_imageButton_toc);
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the table-of-contents dialog anchored to the pressed button.
                ReaderTocFragment.newInstance(v).show(getSupportFragmentManager(), "");
            }
        });


        pageLabel = findViewById(R.id.reader_textView_seekbar);
        pageSeekBar = findViewById(R.id.reader_seekbar);

        if (bookModel.isFixedLayout()) {
            int max = bookModel.getChapterCount() - 1;
            if (!getResources().getBoolean(R.bool.isWhiteLabel) && !bookInfo.isSiteload()) {
                max++;
            }
            pageSeekBar.setMax(max);
            // Starts at the saved single-page index, which onPageSelected stores as pager position
            // times two in two-page mode, so the thumb lines up with single pages.
            pageSeekBar.setProgress(bookModel.getLastVisitedPage(this, currentUser.username));
            int currentPage = pageSeekBar.getProgress() + 1;
            int totalPages = pageSeekBar.getMax() + 1;
            pageLabel.setText(currentPage + " / " + totalPages);
            // Records the page the reader opens on as a read event.
            sendReadingEvent(currentUser.username, bookModel.getIdentifier(), String.valueOf(currentPage), String.valueOf(totalPages));
            pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int currentPage = progress + 1;
                    int totalPages = seekBar.getMax() + 1;
                    pageLabel.setText(currentPage + " / " + totalPages);
                    // While the user drags, only the page the thumb is let go on is read.
                    if (!fromUser)
                        sendReadingEvent(currentUser.username, bookModel.getIdentifier(), String.valueOf(currentPage), String.valueOf(totalPages));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The released page is sent as a read event, because drag updates are skipped
                    // in onProgressChanged.
                    sendReadingEvent(currentUser.username, bookModel.getIdentifier(), String.valueOf(seekBar.getProgress() + 1), String.valueOf(seekBar.getMax() + 1));
                    // The extra end-page step is the only progress equal to the chapter count. In
                    // two-page mode the adapter has fewer items, but ViewPager clamps an index
                    // past the end to the last item, so this still reaches the end page.
                    if (!getResources().getBoolean(R.bool.isWhiteLabel) && !bookInfo.isSiteload() && seekBar.getProgress() == bookModel.getChapterCount()) {
                        pager.setCurrentItem(seekBar.getProgress(), false);
                    } else {
                        // Converts a single-page index to a pager position; for example, progress
                        // 7 in two-page mode becomes spread 3.
                        setCurrentPage(seekBar.getProgress() / (isTwoPageMode() ? 2 : 1), false);
                    }
                }
            });
        } else {
            // Reflowable books get one step per entry in getPages(), plus one for the end page
            // when it is shown.
            int max = bookModel.getPages().size() - 1;

            if (!getResources().getBoolean(R.bool.isWhiteLabel) && !bookInfo.isSiteload()) {
                max++;
            }
            pageSeekBar.setMax(max);
            pageSeekBar.setProgress(pageSeekBar.getProgress());
            pageLabel.setText(pageSeekBar.getProgress() + " / " + pageSeekBar.getMax());
            pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags update the label here; programmatic moves come from
                    // updateProgress, which writes its own label.
                    if (fromUser) {
                        pageLabel.setText(progress + " / " + seekBar.getMax());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The last step, equal to the page count, exists only when the end page is
                    // shown; any other step is looked up in getPages() to find its chapter and
                    // in-chapter progress.
                    if (!getResources().getBoolean(R.bool.isWhiteLabel) && !bookInfo.isSiteload() && seekBar.getProgress() == bookModel.getPages().size()) {
                        pager.setCurrentItem(seekBar.getProgress(), false);
                    } else {
                        ChapterPosition chapterPosition = bookModel.getPages().get(seekBar.getProgress());
                        goToPageWithOffset(chapterPosition.chapter, chapterPosition.progress);
                    }
                }
            });
        }

        // Attached to the pager in setupViewPager.
        pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Converts a pager position to a single-page index; for example, position 3 in
                // two-page mode gives 6, which getCurrentPage later halves back to 3.
                int displayPage = position * (isTwoPageMode() ? 2 : 1);

                if (bookModel.isFixedLayout()) {
                    // Only fixed layout moves the seek bar here; in reflowable mode updateProgress
                    // drives it.
                    pageSeekBar.setProgress(displayPage);
                }

                bookModel.saveLastVisitedPage(ReaderActivity.this, currentUser.username, displayPage);

                if (pageLoaded && systemUi != null) systemUi.enterFullScreen();

                pageUpdating = false;

                sendPageChangedAnalytics();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // For reflowable books, touch stays disabled while the pager settles after a
                // swipe; goToNextPage and goToPreviousPage also check this flag, so edge taps are
                // ignored during that time.
                if (!bookModel.isFixedLayout() && state == ViewPager.SCROLL_STATE_SETTLING) {
                    pager.setDisableTouch(true);
                } else {
                    pager.setDisableTouch(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        };
    }

    private void setupSystemUi() {

        systemUi = new FullScreenHelper(this, getWindow().getDecorView(), 6);
        systemUi.applyLayoutFlags();

        final View topBar = findViewById(R.id.reader_layout_topBar);
        final View bottomBar = findViewById(R.id.reader_layout_bottomBar);

        //determine physical navbar height and adjust bottom bar position accordingly
        if (AppUtils.hasNavigationBar(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pads the bottom bar's container by the navigation bar height so the bar sits above
            // the navigation bar.
            findViewById(R.id.reader_layout_bottomBarLayout).setPadding(0, 0, 0, AppUtils.getNavigationBarHeight(this));
            bottomBar.getAlpha();
        }

        // When the bars appear they slide in over 200 ms; when they hide, any search text is
        // cleared and the search view collapsed before they slide out.
        systemUi.setListener(new FullScreenHelper.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    SlideAnimations.slideIntoPlace(topBar, SlideAnimations.DIRECTION_UP, 200);
                    SlideAnimations.slideIntoPlace(bottomBar, SlideAnimations.DIRECTION_DOWN, 200);
                } else {
                    if (searchView != null) {
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    }

                    SlideAnimations.slideTo(topBar, SlideAnimations.DIRECTION_UP, 200, false);
                    SlideAnimations.slideTo(bottomBar, SlideAnimations.DIRECTION_DOWN, 200, false);
                }
            }
        });
    }

    private void setupToolbar() {
        //toolbar stuff
        final Toolbar toolbar = findViewById(R.id.reader_toolbar);
        toolbar.inflateMenu(R.menu.reader_menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The back arrow goes through onBackPressed, so it gets the same slide-out delay as the
        // system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.setTitle(bookModel.getTitle());
        toolbar.setSubtitle(bookModel.getAuthor());
        // Text settings are hidden for fixed-layout books.
        if (bookModel.isFixedLayout())
            toolbar.getMenu().findItem(R.id.reader_menu_textSettings).setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.reader_menu_textSettings) {
                    FontSettingsFragment.newInstance(findViewById(R.id.reader_menu_textSettings)).show(getSupportFragmentManager(), "");
                    return true;
                }
                return false;
            }
        });

        // Search is visible only for fixed-layout books, but the search view below is still set up
        // in both modes.
        if (!bookModel.isFixedLayout()) toolbar.getMenu().findItem(R.id.reader_menu_search).setVisible(false);

        //setup search stuff
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.reader_menu_search));
        AppCompatAutoCompleteTextView searchText = searchView.findViewById(R.id.search_src_text);
        // Gives the suggestion dropdown a white background when the text field is found.
        if (searchText != null) searchText.setDropDownBackgroundResource(android.R.color.white);
        // Picking a suggestion stores its query and jumps to its chapter as a pager position, with
        // offset 0; for example, pos 9 in two-page mode goes to spread 4.
        SearchSuggestionsAdapter.setup(this, searchView, new SearchSuggestionsAdapter.SearchResultListener() {
            @Override
            public void onResultSelected(SearchResult result) {
                searchQuery = result.query;
                goToPageWithOffset(toDisplayPage(result.pos), 0);
            }
        });
    }

    private void setupViewPager() {

        pager = findViewById(R.id.reader_viewpager);

        // Placeholder mode starts on, so every position is an empty fragment until setCurrentPage
        // turns it off.
        pagerAdapter = new ReaderPagerAdapter(getSupportFragmentManager(), bookModel.getChapterCount(), bookModel.isFixedLayout(), true);
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Deletes every file in the app's private files directory as listed by Context.fileList. It
     * runs after the book model is built and again in onDestroy.
     */
    private void clearTempFiles() {
        for (String item : fileList()) {
            deleteFile(item);
        }
    }

    /**
     * Finds the loading views and dims the cover to half opacity until hideLoadingScreen restores
     * it. A null file falls back to the book model's cover, a missing file leaves the image
     * unchanged, and load errors are only printed.
     */
    private void loadCover(File coverFile) {
        loadingCover = findViewById(R.id.reader_imageview_loadingCover);
        loadingCover.setAlpha(.5f);
        loadingLayout = findViewById(R.id.reader_layout_loading);

        if (coverFile == null) {
            coverFile = bookModel.getCoverFile();
        }

        if (coverFile != null && coverFile.exists()) {
            try {
                loadingCover.setImageURI(Uri.fromFile(coverFile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one document per page read, with the app name, user, book, page number and total as
     * strings plus a device timestamp, and adds it to the "event_page-read" collection. The write
     * is asynchronous, and both success and failure are only logged.
     */
    private void sendReadingEvent(String userId, String bookId, String pageNo, String totalPages) {
        Log.d("ReaderActivity", "sendReadingDataToFirebase: " + getString(R.string.app_name) + " " + userId + " " + bookId + " " + pageNo + " " + totalPages);
        Map<String, Object> docData = new HashMap<>();
        docData.put("app", getString(R.string.app_name));
        docData.put("user_id", userId);
        docData.put("book_id", bookId);
        docData.put("page_no", pageNo);
        docData.put("total_pages", totalPages);
        docData.put("event_timestamp", new Timestamp(new Date()));
        // Firestore fills in the server time when it writes, so each document carries both the
        // client time and the server time.
        docData.put("server_timestamp", FieldValue.serverTimestamp());

        firestore.collection("event_page-read").add(docData)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d("ReaderActivity", "DocumentSnapshot written with ID: " + documentReference.getId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ReaderActivity", "Error adding document", e);
                    }
                });
    }

    private void showGuide(boolean force) {
        // Shows the hint once per user: the preference defaults to true and is cleared before the
        // tooltip appears, while force shows it regardless.
        if (PreferenceUtils.getBooleanDefaultTrue(this, "BOOKLIST_TAG_GUIDE_EREADER", currentUser.username) || force) {
            final FrameLayout content = this.getWindow().getDecorView().findViewById(android.R.id.content);
            // Choose a point on the screen to anchor the hint to.
            View anchor = new View(this);
            // A 15 dp invisible view, centred in the content frame, serves as the tooltip's anchor
            // and is removed 800 ms later.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),
                    Gravity.CENTER);
            params.gravity = Gravity.CENTER;
            anchor.setLayoutParams(params);
            content.addView(anchor);
            PreferenceUtils.putBoolean(this, false, "BOOKLIST_TAG_GUIDE_EREADER", currentUser.username);
            guideTip = TooltipHelper.show(this, anchor,
                    "Double tap screen to show menu", null);
            if (systemUi != null) systemUi.enterFullScreen();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    content.removeView(anchor);
                }
            }, 800);
        }
    }

    /**
     * Cancels any pending hide before posting a new one, so only the latest request runs.
     */
    private void scheduleHideMenu(int delay) {
        hideMenuHandler.removeCallbacks(hideMenuRunnable);
        hideMenuHandler.postDelayed(hideMenuRunnable, delay);
    }

    public int getCurrentPage() {
        int page = bookModel.getLastVisitedPage(this, currentUser.username);
        // The saved page is a single-page index; two-page mode halves it with floor, so page 7
        // gives spread 3.
        return isTwoPageMode() ? (int) Math.floor((float) page / 2) : page;
    }

    /**
     * Only non-external, fixed-layout books can show two pages. Spread modes 1 and 4 do so in
     * landscape, 2 in portrait and 3 always; any other value never does.
     */
    public boolean isTwoPageMode() {
        if (bookModel.isExternal()) return false;
        if (!bookModel.isFixedLayout()) return false;

        switch (bookModel.getSpreadMode(ReaderActivity.this)) {
            case 1:
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            case 2:
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            case 3:
                return true;
            case 4:
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            default:
                return false;
        }
    }

    public void refreshPager() {
        // Refreshes at once, with no delay.
        refreshPagerDelayed(0);
    }

    public void sendPageChangedAnalytics() {
        Tracker t = ((BaseApplication) this.getApplication()).getTracker();

        // The event is labelled with the book id and carries the user, book, app name and library
        // id as custom dimensions 1, 2, 3 and 5.
        HitBuilders.EventBuilder e = new HitBuilders.EventBuilder()
                .setCategory("Reader Statistics")
                .setAction("Page Changed")
                .setLabel(bookInfo.getBookId())
                .setCustomDimension(1, currentUser.username)
                .setCustomDimension(2, bookInfo.getBookId())
                .setCustomDimension(3, getString(R.string.app_name))
                .setCustomDimension(5, bookInfo.getLibId());

        t.send(e.build());
    }

    /**
     * Maps a chapter's visible fraction range to global page numbers. For example, if the chapter
     * starts at page index 40 with 10 pages, current 0.2 and next 0.4 give currentPage 42 and
     * nextPage 43, the label "43~44 / N", and read events for pages 43 and 44.
     */
    public void updateProgress(float current, int chapter, float next) {
        System.out.println("Update seek bar | Current : " + current + " , chapter : " + chapter + " , Next : " + next);
        //hide system bars on page re-render
        if (pageLoaded && systemUi != null) systemUi.enterFullScreen();

        int accChapter;

        try {
            // If the chapter's start page cannot be found, the page count is used, which is the
            // index of the end-page step.
            accChapter = bookModel.findPageIndex(chapter);
        } catch (Exception e) {
            accChapter = bookModel.getPages().size();
            e.printStackTrace();
        }

        // Saves the current fraction as the in-chapter position that setCurrentPage later restores
        // into pageOffset.
        bookModel.saveChapterProgress(ReaderActivity.this, currentUser.username, current);

        System.out.println("accChapter : " + accChapter + ", total chapter pages : " + bookModel.getChapterPageCount(chapter));

        int currentPage = accChapter + (int) Math.floor(current * bookModel.getChapterPageCount(chapter));
        int nextPage = accChapter + (int) Math.floor(next * bookModel.getChapterPageCount(chapter)) - 1;

        pageSeekBar.setProgress(currentPage);
        pageLabel.setText(
                (currentPage + 1)
                        + (nextPage > currentPage ? "~" + (nextPage + 1) : "")
                        + " / " + (pageSeekBar.getMax() + 1)
        );

        String totalPages = String.valueOf(pageSeekBar.getMax() + 1);
        // The pre-increment makes each event carry a 1-based page number, from currentPage + 1 to
        // nextPage + 1. When nextPage is below currentPage, no event is sent.
        while (currentPage <= nextPage) {
            sendReadingEvent(currentUser.username, bookModel.getIdentifier(), String.valueOf(++currentPage), totalPages);
        }
        sendPageChangedAnalytics();
        sendBroadcast(pageChangedIntent);
    }

    public void goToPageWithOffset(int page, float offset) {
        try {
            int currentPage = pager.getCurrentItem();
            // A target equal to the current page or next to it may already have a built fragment
            // that setCurrentItem alone would keep. In that case notifyDataSetChanged runs
            // afterwards, and because getItemPosition returns POSITION_NONE, the fragments are
            // rebuilt after pageOffset is set.
            boolean updatePager = (page == currentPage || page == currentPage - 1 || page == currentPage + 1);

            this.pageOffset = offset;
            pager.setCurrentItem(page, false);

            if (pager.getAdapter() != null && updatePager) {
                pager.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Failures are recorded in Crashlytics rather than thrown.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setCurrentPage(int page, boolean jumpImmediately) {
        // Returns early when already on the target page, unless jumpImmediately is set, which also
        // reloads the saved in-chapter position into pageOffset.
        if (page == getCurrentPage() && !jumpImmediately) {
            return;
        }

        if (jumpImmediately) {
            this.pageOffset = bookModel.getLastVisitedPageInChapter(this, currentUser.username);
        }

        pager.setCurrentItem(page, false);

        // The first call turns the placeholder off and notifies the adapter, so the real page
        // fragments replace the blank ones.
        if (pagerAdapter != null && pagerAdapter.isPlaceholder()) {
            pagerAdapter.setPlaceholder(false);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void openChapter(TocEntry entry) {
        try {
            // Finds the chapter index by the table-of-contents entry's file name and then converts
            // it to a pager position; exceptions are only printed.
            int chapter = bookModel.findChapter(entry.file.getName());

            setCurrentPage(toDisplayPage(chapter), false);
            pager.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        try {
            // The gesture detector sees every touch first, and a consumed event does not reach the
            // pager. Before setupViews the detector is null; the resulting NullPointerException is
            // recorded and the event is dispatched normally.
            return gestureDetector.onTouchEvent(me) || super.dispatchTouchEvent(me);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return super.dispatchTouchEvent(me);
        }
    }

    public int toDisplayPage(int chapter) {
        // Converts a chapter index to a pager position; for example, chapter 5 in two-page mode
        // becomes spread 2.
        return isTwoPageMode() ? (int) Math.floor(((float) chapter) / 2) : chapter;
    }

    public void refreshPagerDelayed(int delay) {
        // Does nothing until the pager and its adapter exist.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }

        pageDelay = delay;
        pageDelayHandler.removeCallbacks(pageDelayRunnable);
        pageDelayHandler.postDelayed(pageDelayRunnable, pageDelay);

        // The page is read before notifyDataSetChanged rebuilds all fragments, then restored with
        // jumpImmediately so the saved in-chapter offset is reloaded.
        int lastPage = getCurrentPage();
        pager.getAdapter().notifyDataSetChanged();
        setCurrentPage(lastPage, true);
    }

    @Override
    public void onBackPressed() {
        // The second pass, reached through the delayed call below, cancels the load and closes the
        // activity normally.
        if (isClosing) { //no more callback delay
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            super.onBackPressed();
        } else {
            // The first press slides the loading layout back over the page; 400 ms later the pager
            // is hidden, isClosing is set, and this method runs again.
            SlideAnimations.slideIntoPlace(loadingLayout, SlideAnimations.DIRECTION_LEFT, 200);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isClosing = true;
                    if (pager != null) pager.setVisibility(View.GONE);
                    onBackPressed();
                }
            }, 400);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (guideTip != null) {
            guideTip.dismiss();
        }
        // Rotation can change isTwoPageMode and therefore the adapter's count, so the pager is
        // refreshed after 800 ms.
        refreshPagerDelayed(800);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication) getApplication()).applyLanguage(this);
        setContentView(R.layout.reader_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FirebaseCrashlytics crashCl = FirebaseCrashlytics.getInstance();
            currentUser = gson.fromJson(extras.getString(USER_EXTRA_KEY), Account.class);
            bookInfo = gson.fromJson(extras.getString(BOOK_EXTRA_KEY), Book.class);
            crashCl.setCustomKey("book_id", bookInfo.getBookId());
            lockdownMode = extras.getBoolean(LOCKDOWN_EXTRA_KEY, false);

            if (bookInfo != null) {
                loadCover(bookInfo.getCoverFile());
            }

            // The book model is built off the main thread and read on the main thread only after
            // onPostExecute has run. The temporary files are cleared once the model exists.
            loadTask = new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String[] strings) {
                    try {
                        bookModel = new EpubBook(ReaderActivity.this, bookInfo, currentUser);
                        clearTempFiles();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        // A non-null result means failure. The message is shown and the activity
                        // finishes without building views; an exception without a message still
                        // counts as a failure.
                        return e.getMessage() != null ? e.getMessage() : e.toString();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    if (errorMessage != null) {
                        Toast.makeText(ReaderActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        setupViews(); //data is loaded, set page views
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without extras there is no user or book to open, so the activity shows an error and
            // finishes.
            Toast.makeText(this, "Error 001: Bundle is empty", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary files again when the activity is destroyed.
        clearTempFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the hideHomeButton resource flag is set, the window is kept in immersive mode on
        // every resume.
        if (getResources().getBoolean(R.bool.hideHomeButton)) {
            AppUtils.keepImmersive(getWindow().getDecorView());
        }

        // Sends a "Reader" screen view with the same custom dimensions as the page-changed events.
        Tracker t = ((BaseApplication) this.getApplication()).getTracker();
        t.setScreenName("Reader");

        HitBuilders.ScreenViewBuilder e = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, currentUser.username)
                .setCustomDimension(2, bookInfo.getBookId())
                .setCustomDimension(3, getString(R.string.app_name))
                .setCustomDimension(5, bookInfo.getLibId());

        t.send(e.build());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, whether focus was gained or lost.
        bringToFrontInLockdown();
    }

    public void hideLoadingScreen() {
        if (loadingLayout == null) {
            loadingLayout = findViewById(R.id.reader_layout_loading);
        }

        if (loadingLayout.getTranslationX() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingCover.setAlpha(1);
                    SlideAnimations.scaleDown(findViewById(R.id.reader_progressbar_loading), 50);
                    scheduleHideMenu(1000);
                    SlideAnimations.slideTo(loadingLayout, SlideAnimations.DIRECTION_LEFT, 200, true);
                    pageLoaded = true;
                    showGuide(false);
                }
            }, 0);
        }
    }

    /**
     * Only in lockdown mode: repeats the bring-to-front runnable immediately and again at 100, 300
     * and 500 ms.
     */
    public void bringToFrontInLockdown() {
        if (lockdownMode) {
            lockdownHandler.post(bringToFrontRunnable);
            lockdownHandler.postDelayed(bringToFrontRunnable, 100);
            lockdownHandler.postDelayed(bringToFrontRunnable, 300);
            lockdownHandler.postDelayed(bringToFrontRunnable, 500);
        }
    }

    public String getFileKey() {
        return bookModel.getFileKey(this, currentUser);
    }

    /**
     * Each method returns true when it handled the turn itself, which stops the pager from moving.
     */
    public interface PageTurnListener {
        boolean onPreviousPage(boolean byUser);

        boolean onNextPage(boolean byUser);
    }

    public class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Toggles the system bars rather than only hiding them, and dismisses the guide tooltip if
         * one is shown.
         */
        void hideOverlays() {
            if (systemUi != null) systemUi.toggle();

            if (guideTip != null) {
                guideTip.dismiss();
            }
        }

        /**
         * Fixed layout advances the pager unless it is on the last item. Reflowable layout needs a
         * listener and enabled touch, lets the listener turn within the chapter first, and
         * advances only when the listener returns false. Errors are recorded in Crashlytics.
         */
        void goToNextPage(boolean byUser) {
            try {
                if (bookModel.isFixedLayout()) {
                    if (pager.getCurrentItem() >= pager.getAdapter().getCount() - 1)
                        return;
                    pager.setCurrentItem(pager.getCurrentItem() + 1, byUser);
                } else {
                    if (pageTurnListener != null && !pager.getDisableTouch()) {
                        if (pageTurnListener.onNextPage(byUser)) return;
                        if (pager.getCurrentItem() >= pager.getAdapter().getCount() - 1)
                            return;
                        pager.setCurrentItem(pager.getCurrentItem() + 1, byUser);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * Mirrors goToNextPage, stopping at item 0.
         */
        void goToPreviousPage(boolean byUser) {
            try {
                if (bookModel.isFixedLayout()) {
                    if (pager.getCurrentItem() <= 0)
                        return;
                    pager.setCurrentItem(pager.getCurrentItem() - 1, byUser);
                } else {
                    if (pageTurnListener != null && !pager.getDisableTouch()) {
                        if (pageTurnListener.onPreviousPage(byUser)) return;
                        if (pager.getCurrentItem() <= 0)
                            return;
                        pager.setCurrentItem(pager.getCurrentItem() - 1, byUser);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only double taps inside the centre toggle the bars: the side strips are
            // reader_sidetouch wide and the top and bottom strips reader_toptouch high. For
            // example, with width 1080 and a side strip of 100, x must lie between 100 and 980.
            float w = pager.getWidth();
            float h = pager.getHeight();

            float sideTouch = getResources().getDimension(R.dimen.reader_sidetouch);
            float topTouch = getResources().getDimension(R.dimen.reader_toptouch);

            float x = e.getX();
            float y = e.getY();

            if (x > sideTouch && x < (w - sideTouch) && y > topTouch && y < (h - topTouch)) {
                hideOverlays();
                menuTapped = true;
            }


            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            menuTapped = false;

            // External books get no edge navigation.
            if (bookModel.isExternal()) return super.onSingleTapUp(e);

            float w = pager.getWidth();
            float h = pager.getHeight();

            float sideTouch = getResources().getDimension(R.dimen.reader_sidetouch);
            float topTouch = getResources().getDimension(R.dimen.reader_toptouch);

            float x = e.getX();
            float y = e.getY();

            //nav buttons on edge of screen (prevent true single click)
            if (x < sideTouch && y > topTouch && y < (h - topTouch)) {
                goToPreviousPage(true);
                menuTapped = true;
                // dispatchTouchEvent passes this same event on to the pager, so rewriting it as a
                // cancel stops views beneath from treating the edge tap as a click.
                e.setAction(MotionEvent.ACTION_CANCEL);
            } else if (x > (w - sideTouch) && y > topTouch && y < (h - topTouch)) {
                goToNextPage(true);
                menuTapped = true;
                e.setAction(MotionEvent.ACTION_CANCEL);
            }

            return super.onSingleTapUp(e);
        }
    }

    /**
     * FragmentStatePagerAdapter implementation for providing fragments to the viewpager
     */
    public class ReaderPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The page count is the book's chapter count, fixedLayout picks the fragment type, and
         * showPlaceholder makes every position blank.
         */
        private int pageCount;
        private boolean showPlaceholder;
        private boolean fixedLayout;

        ReaderPagerAdapter(FragmentManager fm, int pageCount, boolean fixedLayout, boolean showPlaceholder) {
            super(fm);
            Log.d("eReaderPagerAdapter", "eReaderPagerAdapter: isFixedLayout " + fixedLayout);
            this.pageCount = pageCount;
            this.showPlaceholder = showPlaceholder;
            this.fixedLayout = fixedLayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all fragments,
            // which is how placeholder removal, offset changes and page-count changes reach the
            // pager.
            return POSITION_NONE;
        }

        void setPlaceholder(boolean value) {
            showPlaceholder = value;
        }

        boolean isPlaceholder() {
            return showPlaceholder;
        }

        @Override
        public Fragment getItem(int position) {
            // For example, with 21 chapters in single-page mode and the end page shown, the count
            // is 22 and position 21 gets the end-of-book page.
            if (showPlaceholder) {
                return new Fragment();
            } else if (!getResources().getBoolean(R.bool.isWhiteLabel) && !bookInfo.isSiteload() && position == getCount() - 1) {
                // Last page as end session page
                return new EndOfBookFragment();
            } else if (fixedLayout) {
                return ReaderFragment.newInstance(position);
            } else {
                return ReflowableReaderFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            // Two-page mode halves the count, rounding up, and the end page adds one; for example,
            // 21 chapters give ceil(10.5) = 11, then 12.
            int count = pageCount;
            if (fixedLayout && isTwoPageMode()) {
                count = (int) Math.ceil((float) pageCount / 2);
            }
            if (!getResources().getBoolean(R.bool.isWhiteLabel) && !bookInfo.isSiteload()) {
                count++;
            }
            return count;
        }
    }


}
