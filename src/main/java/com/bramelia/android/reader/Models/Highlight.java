/*
 * A highlight record saved in EpubBook's preferences. Its identity is the timestamp, so two
 * highlights with the same timestamp are equal and share a hash code whatever their text or
 * position.
 */
package com.bramelia.android.reader.Models;

import com.bramelia.android.ColorIds;

public class Highlight {

    public int pos;
    public float percent = 0;
    public long timestamp;
    public String text;
    public int color;
    public String selectedText;
    public String note;

    public Highlight(int pos, float percent, long timestamp, String text, String note) {
        this.pos = pos;
        this.percent = percent;
        this.selectedText = text;
        this.note = note;
        this.timestamp = timestamp;
        // Every new highlight starts with the orange highlight color resource.
        this.color = ColorIds.reader_highlight_orange;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Highlight) {
            Highlight highlight = (Highlight) obj;

            return (highlight.timestamp == timestamp);
        }

        // For any non-Highlight object this falls back to identity comparison, which is false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timestamp);
    }

    @Override
    public String toString() {
        return "" + timestamp;
    }
}
