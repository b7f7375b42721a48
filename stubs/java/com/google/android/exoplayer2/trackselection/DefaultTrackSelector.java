package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer's track selector (see SimpleExoPlayer).
 */
public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
