/*
 * Republishes dimen resource ids from R under the same names. Each value is an id, not a size:
 * pass it to Resources.getDimensionPixelSize or getDimension to get pixels for the current screen
 * density. Removing or renaming a dimen in the resources makes this class fail to compile, because
 * every field reads R.dimen directly.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the dimen
 * resource of the same name.
 */
public final class DimenRes {
    public static final int booklist_cover_height = R.dimen.booklist_cover_height;
    public static final int booklist_cover_width = R.dimen.booklist_cover_width;
    public static final int booklist_mylibrary_cell_cover_height = R.dimen.booklist_mylibrary_cell_cover_height;
    public static final int booklist_mylibrary_cell_cover_width = R.dimen.booklist_mylibrary_cell_cover_width;
    public static final int booklist_mylibrary_cell_width = R.dimen.booklist_mylibrary_cell_width;
    public static final int booklist_notificationicon_large = R.dimen.booklist_notificationicon_large;
    public static final int booklist_recent_cell_width = R.dimen.booklist_recent_cell_width;
    public static final int common_search_padding = R.dimen.common_search_padding;
    public static final int reader_dialogfragment_child_padding = R.dimen.reader_dialogfragment_child_padding;
    public static final int reader_dialogfragment_gap = R.dimen.reader_dialogfragment_gap;
    public static final int reader_highlight_popup_width = R.dimen.reader_highlight_popup_width;
    /**
     * Keep the spelling cellHight exactly, since the field reads the generated R.dimen entry of
     * that name and both must change together.
     */
    public static final int reader_searchview_cellHight = R.dimen.reader_searchview_cellHight;
    public static final int reader_swipe_edge = R.dimen.reader_swipe_edge;
}
