package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer's adaptive track selection (see SimpleExoPlayer).
 */
public class AdaptiveTrackSelection {

    public static class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
