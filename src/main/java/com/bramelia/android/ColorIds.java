/*
 * Republishes color resource ids from R under the same names, so other classes can reference them
 * through ColorIds. The values are int resource ids, not ARGB colors: resolve them through
 * Resources or ContextCompat.getColor before drawing, or the id itself is drawn as a color.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the color
 * resource of the same name.
 */
public final class ColorIds {
    public static final int Black = R.color.Black;
    public static final int LightSepia = R.color.LightSepia;
    public static final int Sepia = R.color.Sepia;
    public static final int White = R.color.White;
    public static final int reader_highlight_blue = R.color.reader_highlight_blue;
    public static final int reader_highlight_green = R.color.reader_highlight_green;
    public static final int reader_highlight_orange = R.color.reader_highlight_orange;
    public static final int reader_highlight_purple = R.color.reader_highlight_purple;
    public static final int secondary = R.color.secondary;
}
