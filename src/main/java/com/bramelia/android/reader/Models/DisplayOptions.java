/*
 * Plain holder of a book's rendition settings; ReaderWebView passes its layout string into the
 * page script's ReaderConfig.
 */
package com.bramelia.android.reader.Models;

/**
 * Rendition of a book: layout ("reflowable" or "pre-paginated"), orientation and spread.
 */
public class DisplayOptions {

    public String layout, orientation, spread;

    public DisplayOptions(String layout, String orientation, String spread) {
        this.layout = layout;
        this.orientation = orientation;
        this.spread = spread;
    }
}
