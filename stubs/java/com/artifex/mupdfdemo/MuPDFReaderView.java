package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Stand-in for the MuPDF viewer's paging reader view: it shows the adapter's view for the
 * displayed page and tells onMoveToChild each time that page changes. It has no swipe or zoom.
 */
public class MuPDFReaderView extends AdapterView<Adapter> {

    private Adapter adapter;
    private int current;
    private View child;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    protected void onMoveToChild(int i) {
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        refresh(false);
    }

    @Override
    public View getSelectedView() {
        return child;
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public void setDisplayedViewIndex(int i) {
        if (adapter != null && 0 <= i && i < adapter.getCount()) {
            current = i;
            onMoveToChild(i);
            refresh(false);
        }
    }

    /**
     * The reflow flag is ignored in this stub, whereas MuPDF's reader uses it to switch the pages
     * to reflow mode.
     */
    public void refresh(boolean reflow) {
        // Only the current page's view exists here, whereas MuPDF's reader also keeps the views of
        // the pages beside it.
        removeAllViewsInLayout();
        child = null;
        if (adapter != null && current < adapter.getCount()) {
            child = adapter.getView(current, null, this);
            addViewInLayout(child, 0, generateDefaultLayoutParams(), true);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (child != null) {
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
