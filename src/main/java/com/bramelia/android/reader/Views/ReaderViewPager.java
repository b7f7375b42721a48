/*
 * A ViewPager that moves every touch point inward before the paging logic sees it, and that can
 * switch paging off. Both onInterceptTouchEvent and onTouchEvent clamp the event's x and y to lie
 * at least reader_swipe_edge from each border and write the result back into the event. Only then
 * do they pass it to ViewPager, or return false when disableTouch is set through setDisableTouch.
 */
package com.bramelia.android.reader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ReaderViewPager extends ViewPager {

    private boolean disableTouch;

    public ReaderViewPager(Context context) {
        super(context);
    }

    public ReaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getDisableTouch() {
        return disableTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Clamp the touch point away from the screen edges
        float currentX = ev.getX();
        float currentY = ev.getY();

        // For example, with an edge of 24 px and a width of 1080 px, x = 5 becomes 24, x = 1070
        // becomes 1056, and x = 500 is left as it is.
        if(ev.getX() < getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge))
            currentX = getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);
        else if(ev.getX() > (getWidth() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge)))
            currentX = getWidth() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);

        if(ev.getY() < getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge))
            currentY = getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);
        else if(ev.getY() > (getHeight() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge)))
            currentY = getHeight() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);

        // setLocation changes the event object itself, so ViewPager gets the clamped point and not
        // the raw one.
        ev.setLocation(currentX, currentY);

        // Clamping runs even when touch is disabled; returning false means the pager does not
        // intercept, so the gesture goes on to the child views.
        if (this.disableTouch)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        float currentX = ev.getX();
        float currentY = ev.getY();

        if(ev.getX() < getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge))
            currentX = getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);
        else if(ev.getX() > (getWidth() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge)))
            currentX = getWidth() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);

        if(ev.getY() < getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge))
            currentY = getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);
        else if(ev.getY() > (getHeight() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge)))
            currentY = getHeight() - getResources().getDimension(com.bramelia.android.DimenRes.reader_swipe_edge);

        ev.setLocation(currentX, currentY);

        // Returning false reports the event as not handled, so while touch is disabled the pager
        // does not scroll.
        if (this.disableTouch)
            return false;
        return super.onTouchEvent(ev);
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }
}
