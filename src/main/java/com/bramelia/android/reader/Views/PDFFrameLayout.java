/*
 * A FrameLayout that holds one extra int, pos, which callers store with setPos and read back with
 * getPos; each of the four constructors only passes its arguments on to FrameLayout.
 */
package com.bramelia.android.reader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PDFFrameLayout extends FrameLayout {

    /**
     * Starts at 0 and changes only through setPos; the class itself never reads it.
     */
    private int pos;

    public PDFFrameLayout(Context context) {
        super(context);
    }

    public PDFFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PDFFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
