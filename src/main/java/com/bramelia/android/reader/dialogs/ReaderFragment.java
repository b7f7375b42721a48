/*
 * Shows one page of a book, or a two-page spread, inside a ReaderWebView and keeps that page's
 * bookmarks and highlights in step with the activity's book model. The page index comes from the
 * fragment arguments and is doubled in two-page mode, so the spread shows page and page + 1.
 * Scripts in the web view call back through two bridges: ReaderJsInterface for page and
 * SpreadJsInterface for page + 1. Most callbacks are posted to the main thread and then load,
 * change and save the current user's bookmark or highlight list. Saving a bookmark instead runs on
 * a worker thread.
 */
package com.bramelia.android.reader.dialogs;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.BoolIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderPopupWebActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;
import com.bramelia.android.util.SlideAnimations;

import java.io.File;
import java.util.ArrayList;

public class ReaderFragment extends Fragment
{

    /**
     * Inflated in onCreateView; initWebView looks up all other views from it.
     */
    private View rootView;
    /**
     * Host activity, cast in onCreateView; it supplies the book model, the user, search state and
     * mode flags.
     */
    private ReaderActivity activity;
    /**
     * Stays null until setupPage runs, so every use outside initWebView must allow for null.
     */
    private ReaderWebView webView;
    /**
     * Index of the first page shown, as stored in bookmarks and highlights; in two-page mode the
     * second page is page + 1.
     */
    private int page;
    /**
     * bookmarkIcon marks a bookmark on page, and bookmarkLeftIcon one on page + 1.
     */
    private ImageView bookmarkIcon, bookmarkLeftIcon;
    private View bookmarkLayout, bookmarkLeftLayout;
    private View loadingView;
    
    /**
     * Resets the web view when the view is torn down, so a page left loaded does not outlive its
     * fragment view.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        releaseWebView();
    }

    /**
     * The null check covers fragments whose page was never set up, because webView is only
     * assigned in initWebView.
     */
    private void releaseWebView()
    {
        if (webView != null)
            webView.reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Throws ClassCastException if the host is not a ReaderActivity.
        activity = (ReaderActivity) getActivity();
        rootView = inflater.inflate(LayoutIds.reader_fragment_fixed, container, false);
        // Non-EPUB pages are always set up here. EPUB pages are set up here only when visible;
        // otherwise they are set up in setUserVisibleHint once they become visible.
        if (activity.bookModel.isExternal() || getUserVisibleHint())
        {
            setupPage();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Skipped while getView() returns null. For EPUB books, the web view is built when the page
        // becomes visible and reset when it is hidden.
        if (getView() != null)
        {
            if (isVisibleToUser && !activity.bookModel.isExternal())
            {
                setupPage();
            }
            else if (!isVisibleToUser && !activity.bookModel.isExternal())
            {
                releaseWebView();
            }
            if(webView != null){
            	webView.invalidate();
            }
        }
    }

    /**
     * Example: fragment number 3 gives page 3 in single-page mode, and page 6 with page 7 beside
     * it in two-page mode.
     */
    private void setupPage()
    {
    	// Read again on every call, so calling setupPage again after a hide and show gives the
    	// same page.
    	page = getArguments().getInt("FRAGMENT_TAG_NUMBER");
    	if (activity.isTwoPageMode()){
    		page = getArguments().getInt("FRAGMENT_TAG_NUMBER") * 2;
    	}
    	initWebView();
    }

    private void initWebView()
    {
        // Views are looked up again on each setupPage call, and the bridges and client are added
        // again before the page reloads.
        webView = rootView.findViewById(IdResources.reader_fragment_fixed_webview);
        bookmarkIcon = rootView.findViewById(IdResources.reader_fragment_fixed_imageView_bookmark);
        bookmarkLeftIcon = rootView.findViewById(IdResources.reader_fragment_fixed_imageView_bookmarkLeft);
        bookmarkLayout = rootView.findViewById(IdResources.reader_fragment_fixed_layout_bookmark); 
        bookmarkLeftLayout = rootView.findViewById(IdResources.reader_fragment_fixed_layout_bookmarkLeft);
        loadingView = rootView.findViewById(IdResources.reader_fragment_fixed_layout_loading);

        // Configured before the bridges, the client and loadPage, so these settings are in place
        // before any content is requested.
        webView.configure(
                !activity.bookModel.isExternal() ? 2 : 1,
                activity.getFileKey(),
                activity.currentUser.school,
                null,
                activity.bookModel.displayOptions);

        webView.setLockdown(activity.lockdownMode);
        // Page scripts reach this object as window.JSInterface, and the bookmark buttons below
        // call it through runJavascript.
        webView.addJavascriptInterface(
                new ReaderJsInterface(),
                "JSInterface");
        // Exposed as window.JSInterfaceSpread; its callbacks act on page + 1.
        webView.addJavascriptInterface(
                new SpreadJsInterface(),
                "JSInterfaceSpread");

        webView.setWebViewClientManual(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // A pending search is applied to the first page that finishes loading, then
                // cleared so other pages do not repeat it.
                if (activity.searchQuery != null)
                {
                    view.findAll(activity.searchQuery);
                    activity.searchQuery = null;
                }
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadingView.setVisibility(View.GONE);
                        // Only the visible page hides the activity's loading screen, so an
                        // off-screen neighbour that finishes first does not dismiss it too early.
                        if(getUserVisibleHint())
                            activity.hideLoadingScreen();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Checked in order: a link whose file name contains "-esen" opens in the popup
                // activity with no transition. With preventExternalBrowser set, any URL containing
                // "http" or "www" is swallowed. External books open vimeo URLs in the popup. All
                // other URLs go to the default handling. Returning true keeps the web view from
                // navigating.
                if (!activity.bookModel.isExternal() && new File(url).getName().contains("-esen"))
                {
                    final Intent intent = new Intent(getActivity(), ReaderPopupWebActivity.class)
                            .putExtra("TAG_LINK", url);
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }
                else if (getResources().getBoolean(BoolIds.preventExternalBrowser) &&
                		((url.contains("http")) || (url.contains("www"))))
                {
                    return true;
                }
                else if (activity.bookModel.isExternal() && url.contains("vimeo"))
                {
                    final Intent intent = new Intent(getActivity(), ReaderPopupWebActivity.class)
                            .putExtra("TAG_LINK", url);
                    startActivity(intent);
                }
                else
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

        });

        loadPage();
        setupBookmarkButtons();
    }

    /**
     * The number stored here is the fragment index; setupPage turns it into a page index.
     */
    public static ReaderFragment newInstance(int page)
    {
        ReaderFragment fragment = new ReaderFragment();

        Bundle args = new Bundle();
        args.putInt("FRAGMENT_TAG_NUMBER", page);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Each button shows whether its page has a bookmark, and a tap toggles it.
     */
    private void setupBookmarkButtons()
    {
        if (hasBookmark(page))
        {
            bookmarkIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            bookmarkIcon.setVisibility(View.INVISIBLE);
        }
        bookmarkLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Removing reloads the list, drops the first entry at this page, saves it and
                // slides the icon out. Adding goes through page script, which calls back
                // bookmark(text) on the bridge.
                if (hasBookmark(page))
                {
                    ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks
                            (activity, activity.currentUser.username);
                    for (int i = 0; i < bookmarks.size(); i++)
                    {
                        if (bookmarks.get(i).pos == page)
                        {
                            bookmarks.remove(i);
                            break;
                        }
                    }
                    activity.bookModel.saveBookmarks
                            (activity, activity.currentUser.username, bookmarks);
                    SlideAnimations.slideUpOut(activity, bookmarkIcon, 150);

                }
                else
                {
                    // Non-external pages use the body text as the bookmark title; external pages
                    // use their own bookmark() function.
                    if (!activity.bookModel.isExternal())
                        webView.runJavascript("window.JSInterface.bookmark(document.body.innerText);");
                    else
                        webView.runJavascript("window.JSInterface.bookmark(bookmark());");
                }

            }
        });

        // In two-page mode the main button moves to the start edge and the left button controls
        // page + 1, adding through the page's bookmarkSpread() function.
        if (activity.isTwoPageMode())
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bookmarkLayout.getLayoutParams();
            params.gravity = Gravity.START;
            bookmarkLayout.setLayoutParams(params);
            bookmarkLeftLayout.setVisibility(View.VISIBLE);

            if (hasBookmark(page + 1))
            {
                bookmarkLeftIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                bookmarkLeftIcon.setVisibility(View.INVISIBLE);
            }
            bookmarkLeftLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (hasBookmark(page + 1))
                    {
                        ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks
                                (activity, activity.currentUser.username);
                        for (int i = 0; i < bookmarks.size(); i++)
                        {
                            if (bookmarks.get(i).pos == page + 1)
                            {
                                bookmarks.remove(i);
                                break;
                            }
                        }
                        activity.bookModel.saveBookmarks
                                (activity, activity.currentUser.username, bookmarks);
                        SlideAnimations.slideUpOut(activity, bookmarkLeftIcon, 150);

                    }
                    else
                    {
                        webView.runJavascript("window.JSInterface.bookmarkSpread(bookmarkSpread());");
                    }
                }
            });

        }
        else
        {
            bookmarkLeftLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Loads page, plus page + 1 in two-page mode when it exists. A page index past the chapter
     * count hides the web view, the loading view and the bookmark button and leaves the fragment
     * blank.
     */
    private void loadPage()
    {
        try
        {
            if (page < activity.bookModel.getChapterCount())
            {
                File secondPage = null;
                if (!activity.bookModel.isExternal())
                {
                    // The second page is loaded only for EPUB books in two-page mode, and only
                    // if it exists. With 5 pages, page 4 loads alone and secondPage stays null.
                    if (activity.isTwoPageMode())
                        if (page + 1 < activity.bookModel.getChapterCount())
                            secondPage = activity.bookModel.getChapterFile(page + 1);
                }
                webView.loadChapterPages(
                        activity.bookModel.getChapterFile(page),
                        secondPage,
                        activity.pageDelay);
            }
            else
            {
                loadingView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                bookmarkLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Any failure while loading is shown as text in the web view, and the bookmark button
            // is hidden.
            webView.loadData("Error : " + e.getMessage(), "text/html", "utf-8");
            bookmarkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the highlight whose timestamp equals id and opens its note dialog; if none matches,
     * nothing happens.
     */
    public void showHighlight(long id)
    {
        ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
        Highlight highlight;
        for (int i = 0; i < highlights.size(); i++)
        {
            highlight = highlights.get(i);
            if (highlight.timestamp == id)
            {
                showHighlightDialog(highlight);
                break;
            }
        }
    }

    public class ReaderJsInterface
    {
        @JavascriptInterface
        public void showImage(String url)
        {

        }

        /**
         * Only the text before the first newline is copied: "Line one\nLine two" puts "Line one"
         * on the clipboard.
         */
        @JavascriptInterface
        public void onTextCopy(final String text)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    String result = text.split("\\n")[0];
                    ClipboardManager clipboard = (ClipboardManager)
                            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", result);
                    clipboard.setPrimaryClip(clip);
                }
            });
        }

        /**
         * Shares the first line the same way; resolveActivity avoids starting a send intent that
         * no app can handle.
         */
        @JavascriptInterface
        public void onTextShare(final String text)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    String result = text.split("\\n")[0];
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, result);
                    sendIntent.setType("text/plain");
                    if (sendIntent.resolveActivity(getContext().getPackageManager()) != null)
                    {
                        getContext().startActivity(sendIntent);
                    }
                }
            });
        }

        /**
         * Called by page script after the bookmark button's runJavascript; adds a bookmark for
         * page and animates bookmarkIcon.
         */
        @JavascriptInterface
        public void bookmark(String text)
        {
            saveBookmark(page, text, bookmarkIcon);
        }

        /**
         * Adds a bookmark for page + 1 and animates the left icon.
         */
        @JavascriptInterface
        public void bookmarkSpread(String text)
        {
            saveBookmark(page + 1, text, bookmarkLeftIcon);
        }

        /**
         * Posted to the main thread like the other highlight changes, so list updates run one
         * after another.
         */
        @JavascriptInterface
        public void onHighlightChanged(final long id, final String newValue)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateHighlightNote(id, newValue, page);
                }
            });
        }

        @JavascriptInterface
        public void onHighlightRemoved(final long id, final String newValue)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeHighlights(id, newValue, page);
                }
            });
        }

        /**
         * Runs on the bridge thread and returns straight to the script: the stored note of the
         * first highlight on this page, or "" if there is none.
         */
        @JavascriptInterface
        public String onLoadHighlightFromJSON()
        {
            return getHighlightNote(page);
        }

        @JavascriptInterface
        public void onAfterHighlight(final String note, final long id,
                                     final String color)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    addHighlight(note, id, color, page);
                }
            });
        }

        @JavascriptInterface
        public void onSelectHighlight(final long id)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    showHighlight(id);
                }
            });
        }

        /**
         * Links whose file name contains "-esen" open in the popup. Otherwise findChapter's index
         * is divided by 2 in two-page mode to get the pager position, so chapter 7 gives position
         * 3. If findChapter throws, vimeo links open in the popup and absolute URIs open in an
         * outside app unless lockdown is on. Relative links that match no chapter are ignored.
         */
        @JavascriptInterface
        public void onLinkClick(final String href)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!activity.bookModel.isExternal() && new File(href).getName().contains("-esen"))
                    {
                        final Intent intent = new Intent(getActivity(), ReaderPopupWebActivity.class)
                                .putExtra("TAG_LINK", href);
                        startActivity(intent);
                        return;
                    }
                    try
                    {
                        activity.setCurrentPage(activity.bookModel.findChapter(href) / (activity.isTwoPageMode() ? 2 : 1),
                                false);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Uri uri = Uri.parse(href);
                        if (href.contains("vimeo"))
                        {
                            getContext().startActivity(new Intent(getContext(),
                                    ReaderPopupWebActivity.class)
                                    .putExtra("TAG_LINK", href));
                        }
                        else if (uri.isAbsolute() && !activity.lockdownMode)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Clearing the component and selector leaves the system free to pick
                            // any app that handles the link.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException notFound)
                            {
                                // No installed app opens this link, so the tap does nothing.
                                notFound.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Loads, appends and saves on a worker thread, then animates the icon on the UI thread. It
         * appends without checking for an existing entry; the toggle click only gets here when
         * hasBookmark was false.
         */
        private void saveBookmark(final int pos, final String text, final View icon)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks(activity,
                            activity.currentUser.username);

                    // The text becomes the title only if it has something other than spaces and is
                    // longer than 3 characters, counting spaces. For example, "ab" at pos 7 is
                    // saved as "Page 8".
                    if (!text.replace(" ", "").isEmpty()
                            && text.length() > 3)
                        bookmarks.add(new Bookmark(pos, text));
                    else
                        bookmarks.add(new Bookmark(pos, "Page " + (pos + 1)));
                    activity.bookModel.saveBookmarks(activity, activity.currentUser.username, bookmarks);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SlideAnimations.slideDownIn(activity, icon, 150);
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * The note dialog gets the highlight and this web view, and is shown with an empty tag.
     */
    private void showHighlightDialog(Highlight highlight)
    {
    	NoteFragment newFragment = NoteFragment.newInstance(highlight, webView);
    	newFragment.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Returns the note of the first highlight whose pos equals page, or "" when the page has none.
     */
    public String getHighlightNote(int page)
    {
        ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
        Highlight highlight;
        for (int i = 0; i < highlights.size(); i++)
        {
            highlight = highlights.get(i);
            if (highlight.pos == page)
            {
                return highlight.note;
            }
        }
        return "";
    }

    /**
     * Reloads the bookmark list on every call and is true if any entry has this pos.
     */
    public boolean hasBookmark(int page)
    {
        ArrayList<Bookmark> bookmarks = activity.bookModel.loadBookmarks
                (activity, activity.currentUser.username);
        for (int i = 0; i < bookmarks.size(); i++)
        {
            if (bookmarks.get(i).pos == page)
                return true;
        }
        return false;
    }

    /**
     * Removes the highlight whose timestamp equals id. Every other highlight on the page gets
     * newValue as its note, and is removed too when newValue is empty or "[]". The i-- after each
     * removal rechecks the element that moved into slot i.
     */
    public void removeHighlights(long id, String newValue, int page)
    {
        ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
        for (int i = 0; i < highlights.size(); i++)
        {
            Highlight highlight = highlights.get(i);
            if (highlight.timestamp == id)
            {
                highlights.remove(i);
                i--;
            }
            else if (highlight.pos == page)
            {
                highlight.note = newValue;
                if (TextUtils.isEmpty(newValue) || highlight.note.equals("[]"))
                {
                    highlights.remove(i);
                    i--;
                }
            }
        }
        activity.bookModel.saveHighlights(activity,
                activity.currentUser.username, highlights);
    }

    /**
     * Each highlight whose pos equals page gets newValue as its note, so all highlights on a page
     * share one note string.
     */
    public void updateHighlightNote(long id, String newValue, int page)
    {
        ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
        for (int i = 0; i < highlights.size(); i++)
        {
            Highlight highlight = highlights.get(i);
            if (highlight.pos == page)
            {
                highlight.note = newValue;
            }
        }
        activity.bookModel.saveHighlights(activity, activity.currentUser.username, highlights);
    }

    /**
     * Reached from a main-looper post, so runOnUiThread runs the block at once.
     */
    public void addHighlight(final String note, final long id, final String color, final int page)
    {
        // On the UI thread, as the other highlight changes, so none of them runs at the same
        // time, and the note dialog opens there.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
                for (int i = 0; i < highlights.size(); i++)
                {
                    Highlight highlight = highlights.get(i);
                    if (highlight.pos == page)
                    {
                        highlight.note = color;
                    }
                }
                // The web view's current progress is stored with the new highlight.
                float progress = webView.getCurrentProgress();
                highlights.add(new Highlight(page, progress, id, note, color));
                activity.bookModel.saveHighlights(
                        activity,
                        activity.currentUser.username,
                        highlights
                );
                // Looks the new entry up by its timestamp, which is the id just stored, and opens
                // its note dialog.
                showHighlight(id);
            }
        });
    }
    
    /**
     * The highlight callbacks of ReaderJsInterface, applied to page + 1 for the second page of a
     * spread; copy, share, bookmark and link callbacks are only on ReaderJsInterface.
     */
    public class SpreadJsInterface
    {
        @JavascriptInterface
        public void onHighlightChanged(final long id, final String newValue)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateHighlightNote(id, newValue, page + 1);
                }
            });
        }

        @JavascriptInterface
        public void onHighlightRemoved(final long id, final String newValue)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeHighlights(id, newValue, page + 1);
                }
            });
        }

        @JavascriptInterface
        public String onLoadHighlightFromJSON()
        {
            // Runs on the bridge thread and returns directly, like its counterpart for page.
            return getHighlightNote(page + 1);
        }


        @JavascriptInterface
        public void onAfterHighlight(final String note, final long id,
                                     final String color)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    addHighlight(note, id, color, page + 1);
                }
            });
        }

        @JavascriptInterface
        public void onSelectHighlight(final long id)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    showHighlight(id);
                }
            });
        }
    }
}
