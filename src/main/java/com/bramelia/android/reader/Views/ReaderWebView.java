/*
 * Renders book files in a WebView and pages through reflowable chapters together with the injected
 * page script. configure must come first, because preparePage, pageHead and PageClient read the
 * mode, keys and settings it stores; loadChapterPages then builds the page text, and PageClient
 * serves spread frames and decrypted resources. The script's onPagesReady call fixes pageCount and
 * the start page, after which every page turn, whether by button, progress or swipe, goes through
 * showPage. clearState resets paging and cancels pending posts on each load and reset.
 */
package com.bramelia.android.reader.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelia.android.IdResources;
import com.bramelia.android.MenuIds;
import com.bramelia.android.crypto.ChapterCipher;
import com.bramelia.android.reader.Models.DisplayOptions;
import com.bramelia.android.reader.Models.FontSetting;
import com.bramelia.android.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web view of every reader page. configure() sets the kind of page (0 a reflowable chapter, 1
 * a page of another kind of book, 2 a fixed-layout EPUB page), the book's file key and the
 * account key (with a file key, each file is decrypted by ChapterCipher as it is loaded, and the
 * decrypted styles and images it names are served from the app's files folder) and the text
 * settings. loadChapterPages() shows one file, or two side by side in the frames frame1 and
 * frame2, each with the page script assets/reader/reader.js and reader.css added.
 * <p>
 * In a reflowable chapter the script lays the text out in columns one screen wide and reports
 * their number to this view's bridge "JSInterface" (onPagesReady); this view keeps the page
 * shown, turns it, and hands progress (page / page count), bookmarks, link and image taps and
 * highlights to the ReaderCallback. Fixed pages talk to the bridges their fragment adds.
 */
public class ReaderWebView extends WebView {

    /**
     * Receiver of page events; progress values are fractions of the chapter from 0 to 1, and calls
     * set off by the page script arrive on the main thread, except loadHighlights.
     */
    public interface ReaderCallback {
        void onImageClick(String url);

        void onLinkClicked(String url);

        void onPageScrolled(float currentProgress, float nextProgress);

        void onPageLoaded(float currentProgress, float nextProgress);

        void onBookmark(String text);

        void onHighlightSelected(long timestamp);

        void onHighlightCreated(String text, long timestamp, String note);

        void onHighlightUpdated(long timestamp, String note);

        void onHighlightRemoved(long timestamp, String note);

        String loadHighlights();
    }

    /**
     * Base of reader.css and reader.js, which every prepared page links by absolute URL so they
     * load whatever folder the chapter sits in.
     */
    private static final String ASSETS = "file:///android_asset/reader/";

    /**
     * Main-thread handler for delayed loads and bridge calls; clearState removes everything posted
     * to it, so a delayed load of an earlier chapter cannot run after a newer one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // frame URL -> prepared page, served to the frames of a two-page spread
    private final Map<String, String> framePages = new ConcurrentHashMap<>();
    /**
     * Kind of page set by configure; only 0 gets the bridge, swipe paging and the trimmed
     * selection menu.
     */
    private int mode;
    private String fileKey, accountKey;
    private FontSetting fontSetting;
    private DisplayOptions displayOptions;
    /**
     * lockdown blocks http and https navigation, loadEnd asks for the last page once, pageLoaded
     * marks a finished load, and paged is set only by onPagesReady and gates every page turn.
     */
    private boolean lockdown, loadEnd, pageLoaded, paged;
    private WebViewClient manualClient = new WebViewClient();
    private ReaderCallback callback;
    /**
     * pageCount starts at 1 and never drops below it, so the progress divisions never divide by
     * zero; currentPage counts from 0.
     */
    private int pageCount = 1, currentPage;
    /**
     * A progress asked for before layout; -1 means none.
     */
    private float pendingProgress = -1;
    private float downX, downY;
    private ActionMode actionMode;

    public ReaderWebView(Context context) {
        super(context);
    }

    public ReaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure(int mode, String fileKey, String accountKey, FontSetting fontSetting, DisplayOptions displayOptions) {
        this.mode = mode;
        this.fileKey = fileKey;
        this.accountKey = accountKey;
        this.fontSetting = fontSetting;
        this.displayOptions = displayOptions;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // the page around a spread's frames and the frames reach each other's scripts
        settings.setAllowFileAccessFromFileURLs(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Paints the view's own background in the theme colour, so no white shows before the page
        // draws.
        if (fontSetting != null) setBackgroundColor(fontSetting.getThemeColor(getContext()));
        setWebViewClient(new PageClient());
        if (mode == 0) addJavascriptInterface(new PageBridge(), "JSInterface");
    }

    public void setLockdown(boolean lockdown) {
        this.lockdown = lockdown;
    }

    public void setWebViewClientManual(WebViewClient client) {
        manualClient = client;
    }

    public void setPagesInterface(ReaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the next loaded chapter at its last page (used for chapters before the one shown).
     */
    public void setLoadEnd(boolean loadEnd) {
        this.loadEnd = loadEnd;
    }

    /**
     * A single file loads as itself, with its own URL as base so relative links resolve against
     * its folder. For a spread, both prepared pages go into framePages under their file URLs and a
     * wrapper page with two iframes loads with the first file's folder as base; PageClient answers
     * the frames' requests with the prepared text. The second frame's ReaderConfig names the
     * bridge JSInterfaceSpread, which this view never adds.
     */
    public void loadChapterPages(File first, File second, int delay) throws Exception {
        // Reset first: this drops the previous chapter's delayed loads and frame pages and makes
        // paging wait for the new onPagesReady.
        clearState();
        final String baseUrl;
        final String data;
        final String mimeType;
        if (second == null) {
            baseUrl = Uri.fromFile(first).toString();
            data = preparePage(first, "JSInterface");
            mimeType = mimeTypeOf(baseUrl);
        } else {
            String firstUrl = Uri.fromFile(first).toString(), secondUrl = Uri.fromFile(second).toString();
            framePages.put(firstUrl, preparePage(first, "JSInterface"));
            framePages.put(secondUrl, preparePage(second, "JSInterfaceSpread"));
            baseUrl = Uri.fromFile(first.getParentFile()).toString() + "/";
            data = "<html><head>" + pageHead("JSInterface", true) + "</head><body class=\"reader-spread\">"
                    + "<iframe id=\"frame1\" src=\"" + firstUrl + "\"></iframe>"
                    + "<iframe id=\"frame2\" src=\"" + secondUrl + "\"></iframe></body></html>";
            mimeType = "text/html";
        }
        // historyUrl equals baseUrl. With no delay the load runs on the calling thread, which has
        // to be the UI thread as for any WebView call.
        Runnable load = () -> loadDataWithBaseURL(baseUrl, data, mimeType, "utf-8", baseUrl);
        if (delay > 0) handler.postDelayed(load, delay);
        else load.run();
    }

    // The file's text (decrypted when the book has a file key) with the page script added to its head.
    private String preparePage(File file, String bridge) throws Exception {
        File source = fileKey != null ? ChapterCipher.decryptEpub(getContext(), file, fileKey, accountKey) : file;
        String html = AppUtils.readFile(source);
        if (html == null) throw new FileNotFoundException(file.getPath());
        String head = pageHead(bridge, false);
        // The head goes right before the first </head>, found case-insensitively. With no head it
        // is wrapped in a new head after the opening html tag, e.g. '<html lang="en"><body>'
        // becomes '<html lang="en"><head>…</head><body>'; with no html tag, or one lacking its
        // '>', it goes at the very start.
        int end = html.toLowerCase().indexOf("</head>");
        if (end >= 0) return html.substring(0, end) + head + html.substring(end);
        int start = html.toLowerCase().indexOf("<html");
        start = start < 0 ? 0 : html.indexOf('>', start) + 1;
        return html.substring(0, start) + "<head>" + head + "</head>" + html.substring(start);
    }

    /**
     * ReaderConfig is declared before reader.js so the script finds it when it runs, and a null
     * layout shows up in it as the string "null". The settings style follows reader.css, so
     * between rules of equal weight the reader's settings win.
     */
    private String pageHead(String bridge, boolean spread) {
        String layout = displayOptions != null ? displayOptions.layout : null;
        return "<script type=\"text/javascript\">var ReaderConfig = {mode: " + mode + ", bridge: \"" + bridge
                + "\", spread: " + spread + ", layout: \"" + layout + "\"};</script>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + ASSETS + "reader.css\"/>"
                + "<style type=\"text/css\">" + settingsCss() + "</style>"
                + "<script type=\"text/javascript\" src=\"" + ASSETS + "reader.js\"></script>";
    }

    // The reader's text settings, over the book's own style; a setting left at its default adds nothing.
    private String settingsCss() {
        if (fontSetting == null) return "";
        // size is a percentage: 120 gives font-size 120% on the body.
        StringBuilder css = new StringBuilder("body { font-size: " + fontSetting.size + "% !important; }");
        String family = fontSetting.getFontFamily(), align = fontSetting.getTextAlign();
        String spacing = fontSetting.getLineSpacingValue();
        String color = fontSetting.getThemeFontColorHex(getContext()), background = fontSetting.getThemeColorHex(getContext());
        if (family != null) css.append(" body, body * { font-family: ").append(family).append(" !important; }");
        if (align != null) css.append(" body, body p { text-align: ").append(align).append(" !important; }");
        if (spacing != null) css.append(" body, body * { line-height: ").append(spacing).append(" !important; }");
        if (color != null) css.append(" body, body * { color: ").append(color).append(" !important; }");
        if (background != null) css.append(" html, body { background-color: ").append(background).append(" !important; }");
        return css.toString();
    }

    /**
     * Type from the URL's extension, looked up lowercased; no extension or an unknown one falls
     * back to text/html.
     */
    private static String mimeTypeOf(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "text/html";
    }

    public void runJavascript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * Goes to about:blank, which PageClient keeps away from manualClient and from pageLoaded, then
     * clears the paging state.
     */
    public void reset() {
        closeActionMode();
        stopLoading();
        loadUrl("about:blank");
        clearState();
    }

    private void clearState() {
        handler.removeCallbacksAndMessages(null);
        framePages.clear();
        pageLoaded = false;
        paged = false;
        pageCount = 1;
        currentPage = 0;
        pendingProgress = -1;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * With 5 pages on page 2 this is 0.4 and getNextProgress is 0.6; on the last page, 4, it is
     * 0.8 and the next value is capped at 1.
     */
    public float getCurrentProgress() {
        return (float) currentPage / pageCount;
    }

    private float getNextProgress() {
        return Math.min(1f, (float) (currentPage + 1) / pageCount);
    }

    /**
     * Floors progress × pageCount plus 0.001, so a product float error leaves just under a whole
     * number, like 2.9999998 for page 3, still lands there; clamping to 0..pageCount-1 turns 1.0
     * with 5 pages into 4.
     */
    public int getPageFromProgress(float progress) {
        return Math.max(0, Math.min(pageCount - 1, (int) Math.floor(progress * pageCount + 0.001f)));
    }

    /**
     * Turns to the next page of the chapter; false when the chapter has none (or is not laid out
     * yet), so that the pager moves on instead.
     */
    public boolean goToNextPage(boolean byUser) {
        // byUser becomes a smooth scroll in the page script.
        if (!paged || currentPage >= pageCount - 1) return false;
        showPage(currentPage + 1, byUser);
        return true;
    }

    public boolean goToPreviousPage(boolean byUser) {
        if (!paged || currentPage <= 0) return false;
        showPage(currentPage - 1, byUser);
        return true;
    }

    /**
     * Shows the page holding this progress; before the chapter is laid out, once it is.
     */
    public void goToProgress(float progress) {
        // Only the latest pending progress is kept; onPagesReady applies it unless loadEnd is set.
        if (!paged) {
            pendingProgress = progress;
            return;
        }
        showPage(getPageFromProgress(progress), false);
    }

    /**
     * No range check here, since callers keep page inside 0..pageCount-1; the callback runs on the
     * caller's thread.
     */
    private void showPage(int page, boolean smooth) {
        currentPage = page;
        runJavascript("ReaderPage.goToPage(" + page + ", " + smooth + ");");
        if (callback != null) callback.onPageScrolled(getCurrentProgress(), getNextProgress());
    }

    /**
     * A laid-out chapter scrolls by its own pages, so the pager takes a swipe only at the chapter's
     * first or last page.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // A direction above 0 asks about the next page. True tells a parent that checks its
        // children before scrolling, as ViewPager does, that this view still has pages that way;
        // on page 0 of 3, direction -1 gives false, so the parent may move to the previous
        // chapter.
        if (mode != 0 || !paged) return super.canScrollHorizontally(direction);
        return direction > 0 ? currentPage < pageCount - 1 : currentPage > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A swipe turns a page when its horizontal travel beats both an eighth of the width (135
        // px on a 1080 px view) and its vertical travel; a left swipe, dx < 0, goes forward. The
        // event still reaches super, so taps, links and selection keep working.
        if (mode == 0 && paged) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - downX;
                if (Math.abs(dx) > getWidth() / 8f && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    if (dx < 0) goToNextPage(true);
                    else goToPreviousPage(true);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void closeActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    /**
     * The given callback is replaced by SelectionCallback, and the mode is kept so closeActionMode
     * and reset can finish it.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        actionMode = super.startActionMode(new SelectionCallback());
        return actionMode;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        actionMode = super.startActionMode(new SelectionCallback(), type);
        return actionMode;
    }

    /**
     * Bridge methods are called on a WebView background thread, so their work is posted to the
     * main thread; on the main thread it runs at once.
     */
    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else handler.post(runnable);
    }

    private interface CallbackCall {
        void call(ReaderCallback callback);
    }

    // On the main thread, with the callback set at that time (none: nothing happens).
    private void toCallback(CallbackCall call) {
        onMain(() -> {
            if (callback != null) call.call(callback);
        });
    }

    /**
     * The menu for selected text: highlight (with a note), and in fixed pages copy and share. The
     * page script does each and clears the selection.
     */
    private class SelectionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuIds.reader_actionmode_menu, menu);
            // Reflowable chapters lose copy and share, keeping the highlight item.
            if (ReaderWebView.this.mode == 0) {
                menu.removeItem(IdResources.reader_note_menu_copy);
                menu.removeItem(IdResources.reader_note_menu_share);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == IdResources.reader_note_menu_addnote) {
                runJavascript("ReaderPage.highlightSelection();");
            } else if (item.getItemId() == IdResources.reader_note_menu_copy) {
                runJavascript("ReaderPage.copySelection();");
            } else if (item.getItemId() == IdResources.reader_note_menu_share) {
                runJavascript("ReaderPage.shareSelection();");
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Drops the handle so closeActionMode does nothing once the menu is gone.
            actionMode = null;
        }
    }

    /**
     * Forwards to manualClient while hiding the about:blank load that reset makes, and serves
     * frame pages and decrypted resources itself.
     */
    private class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!"about:blank".equals(url)) manualClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if ("about:blank".equals(url)) return;
            // Set for any finished load; in a reflowable chapter onPagesReady sets it as well once
            // layout is done.
            pageLoaded = true;
            manualClient.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // in lockdown no outside page opens
            if (lockdown && (url.startsWith("http:") || url.startsWith("https:"))) return true;
            // Anything else is left to manualClient; the default client returns false and lets the
            // view load it.
            return manualClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Frame pages are matched by exact URL and served from memory as UTF-8, the charset
            // named in the response.
            String page = framePages.get(url);
            if (page != null) {
                return new WebResourceResponse(mimeTypeOf(url), "utf-8", new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
            }
            // ChapterCipher writes a book's decrypted styles and images under their own names
            if (fileKey != null && url.startsWith("file:")) {
                // Matching is by file name only: a request for …/images/cover.jpg outside the
                // files folder gets filesDir/cover.jpg when that file exists. Requests already
                // under the files folder, or with no such file, load normally.
                File filesDir = getContext().getFilesDir();
                String path = Uri.parse(url).getPath();
                File plain = new File(filesDir, new File(path).getName());
                if (!path.startsWith(filesDir.getPath()) && plain.isFile()) {
                    try {
                        return new WebResourceResponse(mimeTypeOf(url), null, new FileInputStream(plain));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * The bridge of a reflowable chapter's page script; each call reaches the ReaderCallback on
     * the main thread.
     */
    public class PageBridge {
        /**
         * Runs on the main thread. The start page is the last one when loadEnd is set, else the
         * page for pendingProgress, each cleared once used, else the current page clamped to the
         * new count, so page 7 becomes 4 when a new layout reports 5 pages. A count of 0 is
         * treated as 1 page.
         */
        @JavascriptInterface
        public void onPagesReady(int count) {
            onMain(() -> {
                pageCount = Math.max(1, count);
                if (loadEnd) {
                    currentPage = pageCount - 1;
                    loadEnd = false;
                } else if (pendingProgress >= 0) {
                    currentPage = getPageFromProgress(pendingProgress);
                    pendingProgress = -1;
                } else {
                    currentPage = Math.min(currentPage, pageCount - 1);
                }
                paged = true;
                pageLoaded = true;
                runJavascript("ReaderPage.goToPage(" + currentPage + ", false);");
                if (callback != null) callback.onPageLoaded(getCurrentProgress(), getNextProgress());
            });
        }

        @JavascriptInterface
        public void bookmark(String text) {
            toCallback(c -> c.onBookmark(text == null ? "" : text));
        }

        @JavascriptInterface
        public void onLinkClick(String href) {
            toCallback(c -> c.onLinkClicked(href));
        }

        @JavascriptInterface
        public void showImage(String src) {
            toCallback(c -> c.onImageClick(src));
        }

        @JavascriptInterface
        public void onAfterHighlight(String text, long id, String json) {
            toCallback(c -> c.onHighlightCreated(text, id, json));
        }

        @JavascriptInterface
        public void onSelectHighlight(long id) {
            toCallback(c -> c.onHighlightSelected(id));
        }

        @JavascriptInterface
        public void onHighlightChanged(long id, String json) {
            toCallback(c -> c.onHighlightUpdated(id, json));
        }

        @JavascriptInterface
        public void onHighlightRemoved(long id, String json) {
            toCallback(c -> c.onHighlightRemoved(id, json));
        }

        @JavascriptInterface
        public String onLoadHighlightFromJSON() {
            // Runs on the bridge thread without posting, since the script waits for the returned
            // JSON; with no callback it returns an empty string.
            return callback != null ? callback.loadHighlights() : "";
        }
    }
}
