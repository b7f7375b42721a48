package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Stand-in for ExoPlayer's HLS media source (see SimpleExoPlayer).
 */
public class HlsMediaSource implements MediaSource {

    private HlsMediaSource() {
    }

    public static class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        /**
         * Ignores uri; ExoPlayer loads the HLS playlist from it.
         */
        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource();
        }
    }
}
