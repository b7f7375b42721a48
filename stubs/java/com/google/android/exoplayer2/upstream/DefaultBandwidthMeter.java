package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer's bandwidth meter (see SimpleExoPlayer).
 */
public class DefaultBandwidthMeter {
}
