package com.bramelia.android.reader.Activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.g_2;

import e.d.a.c.j1.d_2;
import e.d.a.c.k1.q;
import e.d.a.c.k1.s;
import e.d.a.c.l1.g0;
import e.d.a.c.u;
import e.d.a.c.w;
import e.d.a.c.x0;
import e.d.a.c.z;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Static, so one instance is shared by all PlayerActivity instances and their data sources.
     */
    private static final q bandwidthMeter = new q();
    g_2 playerView;
    x0 player;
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
        // Creation and release come in mirrored pairs: onStart/onStop when g0.a > 23, and
        // onResume/onPause otherwise. Changing one side without the other leaks a player or leaves
        // none.
        if (g0.a > 23) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check also covers the case where onStart built no player. Every call
        // re-prepares the media source, even on an existing player.
        if ((g0.a <= 23 || player == null)) {
            initializePlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (g0.a <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (g0.a > 23) {
            releasePlayer();
        }
    }

    private e.d.a.c.h1.q buildMediaSource(Uri uri) {
        s dataSource = new s(
                this,
                g0.a(this, "e-reader android"),
                bandwidthMeter);
        e.d.a.c.h1.q videoSource = new HlsMediaSource.Factory(dataSource).createMediaSource(uri);

        return videoSource;
    }

    private void initializePlayer() {
        if (player == null) {
            e.d.a.c.j1.b.d_2 videoTrackSelectionFactory = new e.d.a.c.j1.b.d_2(bandwidthMeter);
            player = z.a(this, new w(this), new d_2(videoTrackSelectionFactory), new u());
            playerView.setPlayer(player);
            player.a(playWhenReady);
            // Restores the window and position saved by releasePlayer. The first start uses 0 and
            // 0.
            player.a(currentWindow, playbackPosition);
        }
        String videoUrl = "https://media.example/chapter_one/chapter_one_all.m3u8";

        e.d.a.c.h1.q mediaSource = buildMediaSource(Uri.parse(videoUrl));
        // Prepare the player with the media source.
        player.a(mediaSource, true, false);
    }

    private void releasePlayer() {
        if (player != null) {
            // State is read before release so the next initializePlayer resumes at the same place.
            // Nulling player forces a fresh build.
            playbackPosition = player.z();
            currentWindow = player.x();
            playWhenReady = player.i();
            player.B();
            player = null;
        }
    }
}
