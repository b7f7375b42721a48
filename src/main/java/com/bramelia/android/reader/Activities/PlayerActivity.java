/*
 * Plays an HLS video stream in a player view using ExoPlayer. The player is created when the
 * activity becomes visible and released when it stops being visible. releasePlayer stores the
 * position, window and play-when-ready flag so that the next initializePlayer resumes where
 * playback left off. Creation is tied to onStart on API levels above 23 and to onResume at 23 and
 * below.
 */
package com.bramelia.android.reader.Activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Shared by the data source for bandwidth reports and by adaptive track selection for its
     * estimates.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    PlayerView playerView;
    SimpleExoPlayer player;
    /**
     * These three fields are saved by releasePlayer and applied when a new player is built;
     * playback starts automatically the first time.
     */
    private int currentWindow;
    private long playbackPosition;
    private boolean playWhenReady = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_player);
        playerView = findViewById(IdResources.video_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creation and release come in mirrored pairs: onStart/onStop when Util.SDK_INT > 23, and
        // onResume/onPause otherwise. Changing one side without the other leaks a player or leaves
        // none.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API levels above 23 the player from onStart normally exists already, so this only
        // builds one if it is still null.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Wraps a default data source, identified by a user agent built from the app and the given
     * name, in an HLS source for the playlist URI.
     */
    private com.google.android.exoplayer2.source.MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory dataSource = new DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, "e-reader android"),
                bandwidthMeter);
        return new HlsMediaSource.Factory(dataSource).createMediaSource(uri);
    }

    private void initializePlayer() {
        // A new player is built only when none exists, and the saved window and position are
        // restored before prepare.
        if (player == null) {
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector(videoTrackSelectionFactory), new DefaultLoadControl());
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);
        }
        String videoUrl = "https://media.example/chapter_one/chapter_one_all.m3u8";

        // The media source is rebuilt and prepared on every call, including when a player already
        // existed.
        com.google.android.exoplayer2.source.MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
        // Prepare the player with the media source, keeping the position restored above.
        player.prepare(mediaSource, false, false);
    }

    private void releasePlayer() {
        if (player != null) {
            // State is captured before release so that initializePlayer can restore it.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            // Clearing the field lets the next initializePlayer build a fresh player.
            player = null;
        }
    }
}
