/*
 * Republishes drawable resource ids from R under the same names, as ints that can be passed to
 * setImageResource, ContextCompat.getDrawable or a notification builder's small icon.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the drawable
 * resource of the same name.
 */
public final class DrawableRes {
    /**
     * Renaming or deleting any of these drawables makes this class fail to compile, since each
     * field reads R.drawable directly; update the matching line together with the resource.
     */
    public static final int booklist_bookcover = R.drawable.booklist_bookcover;
    public static final int empty = R.drawable.empty;
    public static final int ic_account_box_white_24dp = R.drawable.ic_account_box_white_24dp;
    public static final int ic_arrow_back_white_24dp = R.drawable.ic_arrow_back_white_24dp;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_beacon = R.drawable.ic_beacon;
    public static final int ic_close_white_24dp = R.drawable.ic_close_white_24dp;
    public static final int ic_download_done = R.drawable.ic_download_done;
    public static final int ic_download_done_statusbar = R.drawable.ic_download_done_statusbar;
    public static final int ic_downloading = R.drawable.ic_downloading;
    public static final int ic_facebook = R.drawable.ic_facebook;
    public static final int ic_notification = R.drawable.ic_notification;
    public static final int reader_bookmark_empty = R.drawable.reader_bookmark_empty;
    public static final int reader_highlight_empty = R.drawable.reader_highlight_empty;
}
