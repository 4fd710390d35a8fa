/*
 * Builds one progressive media source per list entry, or a single source from the intent's data
 * URI when the list extra is missing. Several sources are wrapped in a concatenating source, so
 * player item indices match list positions. onStartCommand prepares a new player, seeks it,
 * inflates the overlay layout, binds the player view and adds the view as an overlay window. The
 * player, the view and the window manager are fields shared with release, which both the close
 * button and onDestroy call; setting player to null makes the second call do nothing.
 */
package com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.R;

import java.util.List;

import model.VideoItem;

/**
 * The floating player: plays the "list" extra (or, with no list, the intent's data URI) from item
 * "position" at "current" ms in a small window over other apps, until its close button is pressed.
 */
public class floating extends Service {
    public SimpleExoPlayer player;
    public View floatingView;
    public WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<VideoItem> videoList = (List<VideoItem>) intent.getSerializableExtra("list");
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, getPackageName())),
                new DefaultExtractorsFactory()).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
        // Without a list there is exactly one source, taken from the intent data; with a list
        // there is one source per item, in list order.
        MediaSource[] sources = new MediaSource[videoList == null ? 1 : videoList.size()];
        for (int i = 0; i < sources.length; i++) {
            // Each list path is parsed as it stands, so a bare path such as /sdcard/a.mp4 becomes
            // a URI with no scheme.
            sources[i] = factory.createMediaSource(videoList == null ? intent.getData() : Uri.parse(videoList.get(i).path));
        }
        player = new SimpleExoPlayer.Builder(this).build();
        // One source is prepared directly; two or more are concatenated so that the window index
        // in seekTo picks the list item.
        player.prepare(sources.length == 1 ? sources[0] : new ConcatenatingMediaSource(sources));
        player.setPlayWhenReady(true);
        // With position 2 and current 5000 the player starts the third item at 5 s; missing extras
        // give item 0 at 0 ms.
        player.seekTo(intent.getIntExtra("position", 0), intent.getLongExtra("current", 0));

        // The view is inflated without a root, so its size comes from the params passed to addView
        // below, not from the layout file.
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating, null);
        ((PlayerView) floatingView.findViewById(R.id.player_view)).setPlayer(player);
        floatingView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releasing first removes the window at once; the onDestroy that follows stopSelf
                // calls release again, which then skips because player is already null.
                release();
                stopSelf();
            }
        });
        // FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath, and
        // TYPE_APPLICATION_OVERLAY places the window above other apps, which needs the
        // draw-over-apps permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);
        // With START_NOT_STICKY the system does not recreate the service with a null intent, which
        // the first line of this method would dereference.
        return START_NOT_STICKY;
    }

    // releases the player and removes the window, once
    private void release() {
        if (player != null) {
            player.release();
            player = null;
            // The view is removed inside the null check, because removing a view that is no longer
            // attached throws.
            windowManager.removeView(floatingView);
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
