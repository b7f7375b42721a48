package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer's media source (see SimpleExoPlayer).
 */
public interface MediaSource {
}
