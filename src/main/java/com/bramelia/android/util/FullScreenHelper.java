/*
 * Switches an activity's decor view between two sets of system-UI flags and reports each real
 * visibility change to an optional listener. The constructor builds both sets from the caller's
 * flags. applyLayoutFlags must run first, because it writes the layout-only set and installs the
 * system listener that keeps the visible state in step with swipes. After that, hide and toggle
 * write either the hide set or the layout set and update the state through setVisible. setVisible
 * drops repeated values, so the listener hears only actual changes.
 */
package com.bramelia.android.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars of an activity through the decor view's system-UI flags and
 * tells a listener when they change, so the screen can slide its own bars with them. Hiding
 * always covers the status bar; flag 0x4 (callers pass 6) covers the navigation bar too.
 */
public class FullScreenHelper {

    private static final int FLAG_HIDE_NAVIGATION = 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(boolean visible);
    }

    private View decorView;
    private int layoutFlags;
    private int hideFlags;
    /**
     * The one bar whose hidden bit decides visibility in the system callback: the status bar, or
     * the navigation bar when that bar is hidden too.
     */
    private int testFlag;
    /**
     * Starts true, which matches the layout-only state that applyLayoutFlags sets, so the first
     * hide reports false.
     */
    private boolean visible = true;
    private OnVisibilityChangeListener listener;

    /**
     * The activity is not needed beyond its decor view, which the callers pass in.
     */
    public FullScreenHelper(Activity activity, View decorView, int flags) {
        this.decorView = decorView;

        layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        hideFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        testFlag = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            layoutFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            testFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // The hide set also carries the layout flags, so hiding keeps the content laid out behind
        // the bars and nothing jumps. For example, with flags 6 the hide set holds fullscreen,
        // immersive and hide-navigation plus the three layout flags.
        hideFlags |= layoutFlags;
    }

    /**
     * Lays the content out behind the system bars and starts following changes made by the
     * system (for example a swipe that brings the bars back).
     */
    public void applyLayoutFlags() {
        decorView.setSystemUiVisibility(layoutFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A bar counts as shown when its hidden bit is clear. If a system change leaves
                // the state as it was, setVisible drops it.
                setVisible((visibility & testFlag) == 0);
            }
        });
    }

    public void enterFullScreen() {
        hide();
    }

    public void hide() {
        decorView.setSystemUiVisibility(hideFlags);
        setVisible(false);
    }

    public void toggle() {
        if (visible) {
            hide();
        } else {
            decorView.setSystemUiVisibility(layoutFlags);
            setVisible(true);
        }
    }

    public void setListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    private void setVisible(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (listener != null) {
            listener.onVisibilityChanged(visible);
        }
    }
}
