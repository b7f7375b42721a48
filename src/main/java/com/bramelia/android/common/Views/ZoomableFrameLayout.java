/*
 * Zooms and pans only the first child, by setting its scale and translation; other children are
 * left untouched. The ScaleGestureDetector sees every touch first and updates the shared scale;
 * onTouchEvent then handles dragging and click detection. panBy clamps translation against the
 * current scale, so zoom changes and drags share one limit.
 */
package com.bramelia.android.common.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame whose first child can be pinched from 1x up to the maximum zoom and, once zoomed, dragged
 * within its bounds. A tap that neither moved nor pinched counts as a click on this frame.
 */
public class ZoomableFrameLayout extends FrameLayout {

    private final ScaleGestureDetector scaleDetector;
    /**
     * Starts at 1, so pinching does nothing until setMaxZoom raises it; any value below 1 also
     * pins the scale to 1.
     */
    private float maxZoom = 1f;
    private float scale = 1f;
    private float lastX, lastY;
    private boolean moved;

    public ZoomableFrameLayout(Context context) {
        this(context, null);
    }

    public ZoomableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: scale 2, factor 1.5, maxZoom 2.5 gives min(3, 2.5) = 2.5; shrinking
                // from 1.2 by 0.5 gives 0.6, raised back to 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), maxZoom));
                View child = getChildAt(0);
                if (child != null) {
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                    // panBy(0, 0) re-clamps the current translation to the new limits, so zooming
                    // out pulls an offset child back inside.
                    panBy(0, 0);
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    // Moves the zoomed child, keeping its scaled edges outside the frame.
    private void panBy(float dx, float dy) {
        // Callers check that a child exists before calling.
        View child = getChildAt(0);
        // Scaling keeps the view's default pivot at its center. Example: width 400 at scale 2
        // gives limitX 200, the extra width on each side, so translation stays within ±200; at
        // scale 1 the limit is 0.
        float limitX = (scale - 1f) * child.getWidth() / 2f;
        float limitY = (scale - 1f) * child.getHeight() / 2f;
        child.setTranslationX(Math.max(-limitX, Math.min(child.getTranslationX() + dx, limitX)));
        child.setTranslationY(Math.max(-limitY, Math.min(child.getTranslationY() + dy, limitY)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs before the switch, so isInProgress is already current when a MOVE is handled.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks the gesture as moved, so lifting after a pinch never
                // counts as a click.
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - lastX, dy = ev.getY() - lastY;
                // Moves within touch slop before any real movement are swallowed; the early return
                // skips updating lastX and lastY, so the distance is measured from the down point
                // until it passes slop.
                if (!moved && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                moved = true;
                // No panning while a pinch is in progress, so two-finger movement only zooms.
                if (!scaleDetector.isInProgress() && getChildAt(0) != null) panBy(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) performClick();
                break;
        }
        // Recorded after every handled event, including DOWN, so the first MOVE measures from the
        // touch point.
        lastX = ev.getX();
        lastY = ev.getY();
        // Returning true for every event, DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
