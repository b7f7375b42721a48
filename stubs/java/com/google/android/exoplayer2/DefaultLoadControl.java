package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's load control (see SimpleExoPlayer).
 */
public class DefaultLoadControl {
}
