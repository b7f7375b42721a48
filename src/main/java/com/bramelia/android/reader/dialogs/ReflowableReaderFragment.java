/*
 * Shows one chapter of a reflowable book in a ReaderWebView, as one page of the reader activity's
 * view pager, with the chapter index taken from the fragment arguments. onCreateView reads that
 * index, then initReflowableView themes the views, installs a WebViewClient, sets up the web
 * view's callbacks, loads the chapter and wires the bookmark button, in that order. Web view
 * callbacks report reading progress to ReaderActivity and store bookmarks and highlights through
 * activity.bookModel for the current user. Only the fragment the user can see hides the activity's
 * loading screen, unlocks pager touch and registers its page-turn listener with the activity.
 */
package com.bramelia.android.reader.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.BoolIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderImageActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.FontSetting;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderViewPager;
import com.bramelia.android.reader.Views.ReaderWebView;
import com.bramelia.android.util.SlideAnimations;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ReflowableReaderFragment extends Fragment  {

    /**
     * Chapter index from the "FRAGMENT_TAG_NUMBER" argument; it selects the chapter file and tags
     * every bookmark and highlight this fragment writes.
     */
    private int pageNumber;
    private ReaderWebView webView;
    private View rootView, loadingLayout, bookmarkLayout;
    private ReaderActivity activity;
    private ImageView bookmarkImage;
    /**
     * Last progress pair from the web view, kept so setUserVisibleHint can report it again when
     * this page becomes visible without a new scroll.
     */
    float currentProgress = 0f, nextProgress = 0f;

    /**
     * Handed to activity.pageTurnListener whenever this fragment becomes the visible one, so the
     * activity's page turns move through this chapter's web view; the boolean comes straight from
     * the web view.
     */
    private ReaderActivity.PageTurnListener pageTurnListener = new ReaderActivity.PageTurnListener() {
        @Override
        public boolean onPreviousPage(boolean byUser) {
            return webView.goToPreviousPage(byUser);
        }

        @Override
        public boolean onNextPage(boolean byUser) {
            return webView.goToNextPage(byUser);
        }
    };

    private void initReflowableView() {

        System.out.println("Book is reflowable");
        webView = rootView.findViewById(IdResources.reader_fragment_reflowable_webview);
        bookmarkImage = rootView.findViewById(IdResources.reader_fragment_reflowable_imageView_bookmark);
        bookmarkLayout = rootView.findViewById(IdResources.reader_fragment_reflowable_layout_bookmark);
        loadingLayout = rootView.findViewById(IdResources.reader_fragment_reflowable_layout_loading);

        // Theme and font come from the settings stored for the current user, so the background and
        // loading screen match the text colours before any content loads.
        FontSetting fontSetting = activity.bookModel.getFontSettings(activity, activity.currentUser.username);

        rootView.setBackgroundColor(fontSetting.getThemeColor(activity));
        loadingLayout.setBackgroundColor(fontSetting.getThemeColor(activity));

        ((TextView) rootView.findViewById(IdResources.ereader_progressbar_textView)).setTextColor(fontSetting.getThemeFontColor(activity));

        webView.configure(0, activity.getFileKey(), activity.currentUser.school, fontSetting, activity.bookModel.displayOptions);
        webView.setLockdown(activity.lockdownMode);

        webView.setWebViewClientManual(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                updateTouchLock();
                if (getUserVisibleHint()) {
                    // A non-zero activity.pageOffset is a saved position to restore; it is reset
                    // to 0 right after the jump so later chapter loads open normally.
                    if (activity.pageOffset != 0) {
                        webView.goToProgress(activity.pageOffset);
                        activity.pageOffset = 0;
                        // Keep the loading screen up until the jump to the saved position has settled
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingLayout.setVisibility(View.GONE);
                                activity.hideLoadingScreen();
                            }
                        }, 1000);
                        // Returning here skips the immediate hide below, so the delayed runnable
                        // is the only thing that removes the loading layout in this case.
                        return;
                    } else
                        activity.hideLoadingScreen();
                }
                // Pages that are not visible still drop their own loading layout, but leave the
                // activity's loading screen alone.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so with this flag set no URL loads inside
                // the web view.
                if (getResources().getBoolean(BoolIds.preventExternalBrowser)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        initWebViewContent();
        setupBookmarkClick();
    }

    public static ReflowableReaderFragment newInstance(int page) {
        ReflowableReaderFragment fragment = new ReflowableReaderFragment();

        Bundle args = new Bundle();
        args.putInt("FRAGMENT_TAG_NUMBER", page);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the slide animations start from a
     * fixed spot.
     */
    private void updateBookmarkIcon() {
        bookmarkImage.setVisibility(isBookmarked(pageNumber) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Blocks pager swipes while the visible page's web view has not finished loading; each null
     * check covers calls made before onCreateView or after the fragment leaves its activity.
     */
    private void updateTouchLock() {
        if (!getUserVisibleHint())
            return;
        ReaderActivity activity = (ReaderActivity) getActivity();
        if (activity == null)
            return;
        ReaderViewPager pager = activity.pager;
        if (pager == null)
            return;
        if (webView == null)
            return;
        pager.setDisableTouch(!webView.isPageLoaded());
    }

    /**
     * Toggles a bookmark for the screen now showing: removes the matching one if present,
     * otherwise asks the page for its visible text.
     */
    private void setupBookmarkClick() {
        bookmarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBookmarked(pageNumber)) {
                    ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks(activity, activity.currentUser.username);
                    for (int i = 0; i < bookmarks.size(); i++) {
                        Bookmark bookmark = bookmarks.get(i);
                        // A bookmark matches only when it is in this chapter and its stored
                        // percent maps to the page now on screen; only the first match is removed.
                        if (bookmark.pos == pageNumber && webView.getPageFromProgress(bookmark.percent) == webView.getCurrentPage()) {
                            bookmarks.remove(i);
                            break;
                        }
                    }
                    activity.bookModel.saveBookmarks(activity, activity.currentUser.username, bookmarks);
                    SlideAnimations.slideUpOut(activity, bookmarkImage, 150);
                } else {
                    // Reads the text shown in the viewport and hands it to JSInterface.bookmark
                    webView.runJavascript("var getVisibleText = function(){\n    var left=0;\n    var top=0;\n    var width=window.innerWidth;\n    var height=window.innerHeight;\n\n    if(document.caretRangeFromPoint){\n        var caretRangeStart = document.caretRangeFromPoint(left, top);\n        var caretRangeEnd = document.caretRangeFromPoint(left+width-1, top+height-1);\n    } else {\n        return null;\n    }\n\n    if(caretRangeStart == null || caretRangeEnd == null) return null;\n\n    var range = document.createRange();\n    range.setStart(caretRangeStart.startContainer, caretRangeStart.startOffset);\n    range.setEnd(caretRangeEnd.endContainer, caretRangeEnd.endOffset);\n\n    return range.toString();\n};" + "window.JSInterface.bookmark(getVisibleText());");
                }
            }
        });
    }

    /**
     * Prepares the web view for this chapter: load-end flag, callbacks, then the chapter load
     * itself.
     */
    private void initWebViewContent() {
        try {
            // A chapter before the pager's current item is reached by paging backwards, so the web
            // view gets setLoadEnd(true); any failure here, such as a missing pager, is only
            // logged to Crashlytics.
            int currentPagerPage = activity.pager.getCurrentItem();
            if (pageNumber < currentPagerPage) {
                webView.setLoadEnd(true);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        webView.setPagesInterface(new ReaderWebView.ReaderCallback() {
            // Shared by both tap runnables so each tap can cancel the one still waiting from the
            // other.
            private Handler handler = new Handler();

            private String pendingUrl, pendingLink;

            private Runnable linkRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!activity.menuTapped) {
                        try {
                            // First treats the URL as a link into the book and jumps to that
                            // chapter; an exception from the lookup falls back to opening the URL
                            // outside the app.
                            activity.setCurrentPage(activity.bookModel.findChapter(pendingUrl), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Uri uri = Uri.parse(pendingUrl);
                            // Only absolute URIs are opened outside the app, and only when neither
                            // lockdown mode nor the prevent-external-browser flag is on.
                            if (uri.isAbsolute()) {
                                if (!activity.lockdownMode && !getResources().getBoolean(BoolIds.preventExternalBrowser)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(pendingUrl));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException notFound) {
                                        // No installed app opens this link, so the tap does nothing.
                                        notFound.printStackTrace();
                                    }
                                }
                            }
                        }
                        // pendingUrl is cleared only when the menu was not tapped, whereas the
                        // image runnable clears pendingLink in both cases.
                        pendingUrl = null;
                    }
                }
            };

            private Runnable imageRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!activity.menuTapped) {
                        getContext().startActivity(new Intent(getContext(), ReaderImageActivity.class).putExtra("TAG_LINK", pendingLink));
                    }
                    pendingLink = null;
                }
            };

            // Only the last link or image tap within 300 ms is handled
            @Override
            public void onImageClick(String url) {
                // Example: an image tap and a link tap 100 ms apart leave only linkRunnable
                // queued, firing 300 ms after the link tap.
                pendingLink = url;
                handler.removeCallbacks(imageRunnable);
                handler.removeCallbacks(linkRunnable);
                handler.postDelayed(imageRunnable, 300);
            }

            @Override
            public void onLinkClicked(String url) {
                pendingUrl = url;
                handler.removeCallbacks(linkRunnable);
                handler.removeCallbacks(imageRunnable);
                handler.postDelayed(linkRunnable, 300);
            }

            @Override
            public void onPageScrolled(final float currentProgress, final float nextProgress) {
                System.out.println("On page swiped| current : " + currentProgress + " , Page : " + pageNumber + " ,  Next : " + nextProgress);
                ReflowableReaderFragment.this.currentProgress = currentProgress;
                ReflowableReaderFragment.this.nextProgress = nextProgress;
                activity.updateProgress(currentProgress, pageNumber, nextProgress);
                if (getUserVisibleHint()) {
                    webView.closeActionMode();
                }
                updateBookmarkIcon();
            }

            @Override
            public void onPageLoaded(float currentProgress, float nextProgress) {
                System.out.println("On page loaded| current : " + currentProgress + " , Page : " + pageNumber + " ,  Next : " + nextProgress);
                ReflowableReaderFragment.this.currentProgress = currentProgress;
                ReflowableReaderFragment.this.nextProgress = nextProgress;
                if (getUserVisibleHint()){
                    activity.updateProgress(currentProgress, pageNumber, nextProgress);
                    // Finishing a load on the visible page also claims the activity's page-turn
                    // listener, as setUserVisibleHint does.
                    activity.pageTurnListener = pageTurnListener;
                }
                updateBookmarkIcon();
            }

            @Override
            public void onBookmark(final String text) {
                System.out.println("Bookmark");
                // Uses the web view's progress at the moment the text arrives, not when the button
                // was tapped.
                saveBookmark(pageNumber, webView.getCurrentProgress(), text, bookmarkImage);
            }

            @Override
            public void onHighlightSelected(long timestamp) {
                ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
                for (int i = 0; i < highlights.size(); i++) {
                    Highlight highlight = highlights.get(i);
                    if (highlight.timestamp == timestamp) {
                        showNoteDialog(highlight);
                        return;
                    }
                }
            }

            @Override
            public void onHighlightCreated(final String text, final long timestamp, final String note) {
                System.out.println("Store highlights");
                // Reading, changing and saving the highlight list happens on the UI thread, as in
                // the other highlight callbacks, so no two of them change the list at once, and
                // the note dialog opens there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
                        // Every highlight of this chapter carries the same note string, the one
                        // loadHighlights hands back to the web view, so the new note replaces it
                        // on all of them before the new highlight is added.
                        for (int i = 0; i < highlights.size(); i++) {
                            Highlight highlight = highlights.get(i);
                            if (highlight.pos == pageNumber) {
                                highlight.note = note;
                            }
                        }
                        highlights.add(new Highlight(pageNumber, webView.getCurrentProgress(), timestamp, text, note));
                        activity.bookModel.saveHighlights(activity, activity.currentUser.username, highlights);
                        // Opens the note dialog for the highlight just added, found by its
                        // timestamp.
                        onHighlightSelected(timestamp);
                    }
                });
            }

            @Override
            public void onHighlightUpdated(long timestamp, String note) {
                // The timestamp is not used; the new note string is written onto every highlight
                // of this chapter and the list is saved.
                ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
                for (int i = 0; i < highlights.size(); i++) {
                    Highlight highlight = highlights.get(i);
                    if (highlight.pos == pageNumber) {
                        highlight.note = note;
                    }
                }
                activity.bookModel.saveHighlights(activity, activity.currentUser.username, highlights);
            }

            @Override
            public void onHighlightRemoved(long timestamp, String note) {
                // Removes the highlight with the given timestamp, writes the new note onto the
                // rest of this chapter's highlights, and drops those too when the note is empty or
                // "[]".
                ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
                for (int i = 0; i < highlights.size(); i++) {
                    Highlight highlight = highlights.get(i);
                    if (highlight.timestamp == timestamp) {
                        highlights.remove(i);
                        // Stepping i back after a removal keeps the next element from being
                        // skipped. Example: [A(t=1, this chapter), B(t=2, this chapter)] with t=1
                        // and note "[]": A goes, i returns to 0, B takes the note, matches "[]"
                        // and goes, leaving an empty list.
                        i--;
                    } else if (highlight.pos == pageNumber) {
                        highlight.note = note;
                        if (TextUtils.isEmpty(note) || highlight.note.equals("[]")) {
                            highlights.remove(i);
                            i--;
                        }
                    }
                }
                activity.bookModel.saveHighlights(activity, activity.currentUser.username, highlights);
            }

            @Override
            public String loadHighlights() {
                // Returns the note of the first highlight in this chapter, or an empty string when
                // the chapter has none.
                ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
                for (int i = 0; i < highlights.size(); i++) {
                    Highlight highlight = highlights.get(i);
                    if (highlight.pos == pageNumber) {
                        return highlight.note;
                    }
                }
                return "";
            }

            private void showNoteDialog(Highlight highlight) {
                // The web view is passed along so the dialog can act on the page it came from.
                NoteFragment.newInstance(highlight, webView).show(activity.getSupportFragmentManager(), "");
            }
        });

        try {
            // Indexes at or past the chapter count get an empty page with web view, loading screen
            // and bookmark button hidden.
            if (pageNumber < activity.bookModel.getChapterCount()) {
                webView.loadChapterPages(activity.bookModel.getChapterFile(pageNumber), null, activity.pageDelay);
            } else {
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                bookmarkLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A load failure shows its message as the page text and hides the bookmark button,
            // since there is no position to bookmark.
            webView.loadData("Error : " + e.getMessage(), "text/html", "utf-8");

            bookmarkLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cast to ReaderActivity because every method here reads its bookModel, currentUser, pager
        // and flags.
        activity = (ReaderActivity) getActivity();
        rootView = inflater.inflate(LayoutIds.reader_fragment_reflowable, container, false);

        if (getArguments() != null) {
            pageNumber = getArguments().getInt("FRAGMENT_TAG_NUMBER");
        } else {
            // Without arguments pageNumber stays 0, so the first chapter loads; the missing
            // arguments are only logged.
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException());
        }

        initReflowableView();

        // Runs once now as well as after each page load, so the pager is locked from the moment
        // the view exists until the chapter has loaded.
        updateTouchLock();

        return rootView;
    }

    /**
     * Loads, appends to and saves the bookmark list on a background thread, then animates the
     * bookmark icon in on the UI thread.
     */
    public void saveBookmark(final int page, final float percent, final String text, final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String bookmarkTitle;
                // Titles are cut to the first 60 characters of the visible text.
                if (text.length() > 60)
                    bookmarkTitle = text.substring(0, 60);
                else
                    bookmarkTitle = text;
                ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks(activity, activity.currentUser.username);

                // The text is used only if it is longer than 3 characters and holds something
                // besides spaces; otherwise the title is the 1-based chapter number, e.g. page 4
                // with text "ab" becomes "Page 5".
                if (!bookmarkTitle.replace(" ", "").isEmpty() && bookmarkTitle.length() > 3)
                    bookmarks.add(new Bookmark(page, percent, bookmarkTitle));
                else
                    bookmarks.add(new Bookmark(page, percent, "Page " + (page + 1)));

                activity.bookModel.saveBookmarks(activity, activity.currentUser.username, bookmarks);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SlideAnimations.slideDownIn(activity, view, 150);
                    }
                });

            }
        }).start();
    }

    @JavascriptInterface
    public void onLinkClick(String link) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the web view when the view is torn down; the null check covers a view whose setup
        // never reached findViewById.
        if (webView != null)
            webView.reset();

    }

    /**
     * True when any stored bookmark is in this chapter and its percent maps to the page now shown
     * in the web view.
     */
    public boolean isBookmarked(int page) {
        ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks(activity, activity.currentUser.username);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.pos == page && webView.getPageFromProgress(bookmark.percent) == webView.getCurrentPage()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        System.out.println("USER VISIBLE HINT ");
        super.setUserVisibleHint(isVisibleToUser);

        updateTouchLock();

        if (isVisibleToUser && activity != null && webView != null) {
            // On becoming visible, redraws the web view, reports the stored progress and takes
            // over page turns, since no new scroll or load event may come.
            webView.invalidate();
            activity.updateProgress(currentProgress, pageNumber, nextProgress);
            activity.pageTurnListener = pageTurnListener;
        }
    }

}
