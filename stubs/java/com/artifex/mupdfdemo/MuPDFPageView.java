package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

/**
 * Stand-in for the MuPDF viewer's page view. It keeps the page it shows and takes the page's
 * aspect at the parent's width; it draws nothing (the real one renders through native code).
 */
public class MuPDFPageView extends View {

    private final Point parentSize;
    private int page;
    private PointF size;

    public MuPDFPageView(Context context, MuPDFCore core, Point parentSize) {
        // The core is ignored in this stub, whereas MuPDF's page view keeps it to render the page.
        super(context);
        this.parentSize = parentSize;
    }

    public void setPage(int page, PointF size) {
        this.page = page;
        this.size = size;
        requestLayout();
    }

    public void blank(int page) {
        this.page = page;
        this.size = null;
        requestLayout();
    }

    public int getPage() {
        return page;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = parentSize.x > 0 ? parentSize.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = size == null || size.x <= 0 ? parentSize.y : (int) (width * size.y / size.x);
        setMeasuredDimension(width, Math.max(height, 0));
    }
}
