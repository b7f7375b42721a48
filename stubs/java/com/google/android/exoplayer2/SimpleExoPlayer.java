package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Stand-in for ExoPlayer's player (2.10-era calls; the served ExoPlayer releases no longer have
 * them). It plays no media: it keeps the window and the position, which runs on with the clock
 * while the player is prepared, not released and set to play when ready.
 */
public class SimpleExoPlayer {

    private boolean playWhenReady;
    private int windowIndex;
    private long position;
    private long runningSince = -1;
    private MediaSource mediaSource;
    private boolean released;

    SimpleExoPlayer() {
    }

    private void update() {
        if (runningSince >= 0) position += SystemClock.elapsedRealtime() - runningSince;
        runningSince = playWhenReady && mediaSource != null && !released ? SystemClock.elapsedRealtime() : -1;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update();
        this.playWhenReady = playWhenReady;
        update();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(int windowIndex, long positionMs) {
        update();
        this.windowIndex = windowIndex;
        this.position = positionMs;
    }

    /**
     * resetState is ignored here, while ExoPlayer also resets the timeline, manifest and track
     * selections when it is true.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        update();
        if (resetPosition) {
            windowIndex = 0;
            position = 0;
        }
        this.mediaSource = mediaSource;
        update();
    }

    public long getCurrentPosition() {
        update();
        return position;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void release() {
        update();
        released = true;
        update();
    }
}
