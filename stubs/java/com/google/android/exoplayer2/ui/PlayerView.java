package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer's player view (see SimpleExoPlayer): it shows nothing.
 */
public class PlayerView extends FrameLayout {

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the player; ExoPlayer's view renders it.
     */
    public void setPlayer(SimpleExoPlayer player) {
    }
}
