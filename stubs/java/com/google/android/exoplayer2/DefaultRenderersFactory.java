package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's renderers factory (see SimpleExoPlayer).
 */
public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
