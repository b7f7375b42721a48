/*
 * A saved reading position with a label and an optional percent; EpubBook and PdfBook keep lists
 * of these in preferences under the TAG_BOOKMARKS tag.
 */
package com.bramelia.android.reader.Models;

import androidx.annotation.Keep;

@Keep
public class Bookmark {

    public static final String TAG_BOOKMARKS = "TAG_BOOKMARKS";
    public String label;
    /**
     * PdfBook matches bookmarks by pos alone, and there it is a zero-based page index labelled
     * "Page pos+1".
     */
    public int pos;

    public float getPercent() {
        return percent;
    }

    /**
     * Stays 0 unless set; the two-argument constructor, used by PdfBook, never sets it.
     */
    public float percent = 0;

    public Bookmark() {
    }

    public Bookmark(int pos, String label) {
        this.pos = pos;
        this.label = label;
    }

    public Bookmark(int pos, float percent, String label) {
        this.pos = pos;
        this.percent = percent;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getPos() {
        return pos;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
               "pos=" + pos +
               ", label='" + label + '\'' +
               ", percent=" + percent +
               '}';
    }
}
