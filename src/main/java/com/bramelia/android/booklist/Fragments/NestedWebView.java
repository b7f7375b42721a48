/*
 * A WebView that acts as a child in AndroidX nested scrolling, so a scrolling parent can react to
 * vertical drags on web content. All of the NestedScrollingChild methods delegate to one
 * NestedScrollingChildHelper. onTouchEvent starts a vertical nested scroll on down and offers each
 * move's distance to the parent both before and after the WebView scrolls. It stops on up or
 * cancel, tracking how far the parent has shifted the view so that event coordinates stay
 * consistent.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {

    private NestedScrollingChildHelper childHelper;

    /**
     * Raw y of the previous event, adjusted whenever the view shifts in its window; each move's
     * delta is measured from it.
     */
    private int lastMotionY;

    /**
     * Filled during a dispatch with how far the view moved in its window, with index 1 holding y;
     * reused across events.
     */
    private final int[] scrollOffset = new int[2];

    /**
     * Filled by the parent with how much of the pre-scroll it took, with index 1 holding y.
     */
    private final int[] scrollConsumed = new int[2];

    /**
     * Total y shift of the view during the current gesture. It is added to each copied event so
     * the WebView sees coordinates as if the view never moved.
     */
    private int nestedYOffset;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs,android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        childHelper = new NestedScrollingChildHelper(this);
        // Must come after childHelper is created, because this override delegates to it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A copy is shifted rather than the caller's event, so the original coordinates stay
        // untouched.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int actionMasked = MotionEventCompat.getActionMasked(trackedEvent);

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Reset nested scrolling
            nestedYOffset = 0;
        }

        // y is read before the offset is applied, so deltas come from raw positions.
        int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, nestedYOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(trackedEvent);
                lastMotionY = y;
                // Start nested scrolling
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, going from 500 to 480 gives 20,
                // which scrolls toward later content.
                int deltaY = lastMotionY - y;
                lastMotionY = y;
                // The parent gets the first claim on the move, and whatever it consumes is removed
                // from deltaY, so 20 with 15 consumed leaves 5. If the parent moved the view,
                // lastMotionY and the event shift by that amount so the move is not counted twice.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    lastMotionY = y - scrollOffset[1];
                    trackedEvent.offsetLocation(0, -scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);

                // Scroll to follow the motion event
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    // If the parent took the leftover and moved the view, the event, the running
                    // offset and the last y all shift by the same amount.
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            // Up and cancel both end the nested scroll after the WebView has handled the event.
            case MotionEvent.ACTION_UP:
                result = super.onTouchEvent(trackedEvent);
                stopNestedScroll();
        }

        // Actions other than down, move, up and cancel are not passed to the WebView and return
        // false.
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

}
