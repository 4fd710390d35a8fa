/*
 * Runs a full-screen video player activity that builds one media source from either a serialized
 * list of VideoItem entries or the launching intent's data URI, then starts playback at the index
 * and millisecond position passed in the intent. onCreate wires every control button to a method
 * here: speed, brightness and volume dialogs, resize, repeat, rotation, lock and share. A
 * bottom-sheet playlist is kept in step with the player's current item through a
 * position-discontinuity listener. The popup button checks the overlay permission and hands the
 * list, index and position to the floating service before closing this screen. Speed, brightness
 * and lock state are written to AppPreferences, so later screens start from the last values.
 */
package com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.activity;

import adapter.PlaylistAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.R;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.service.PlayerService;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.service.floating;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import model.VideoItem;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import util.AppPreferences;
import util.PlayerGestureListener;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class videoplayer_activity extends AppCompatActivity {
    /**
     * Created in onCreate and released in onBackPressed; every handler here calls into it, so none
     * may run after release.
     */
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ImageButton rotateButton, brightnessButton, volumeButton, cropButton, lockButton, unlockButton, shareButton, repeatButton, popupButton, playlistButton;
    public ImageButton backButton;
    public TextView titleText, playerSpeedText, speedDialogText, volumeText;
    public PlaybackParameters playbackParameters;
    public MediaSource mediaSource;
    public AudioManager audioManager;
    /**
     * brightness is a 0..1 window brightness read from preferences; lastSpeed is a playback speed
     * multiplier, where 1 means normal speed.
     */
    public float brightness, lastSpeed;
    /**
     * resizeMode holds an AspectRatioFrameLayout mode and starts at 0, which is the library's
     * RESIZE_MODE_FIT, so the first crop tap moves to fill. screenWidth is the pixel size that the
     * title width is derived from.
     */
    public int screenWidth, currentIndex, resizeMode = 0;
    /**
     * Start position in milliseconds inside the item at currentIndex; onCreate passes both values
     * to player.seekTo.
     */
    public long currentPosition;
    public List<VideoItem> videoList;
    public SeekBar volumeSeekBar;
    public WindowManager.LayoutParams windowParams;
    /**
     * locked is flipped by the lock button and by unlock(); while it is true, onBackPressed does
     * nothing, so neither the back key nor the back button can close the screen.
     */
    public Boolean locked = false, repeatOne = false;
    public BottomSheetDialog playlistDialog;

    public PlayerService playerService;
    public boolean serviceBound;

    /**
     * The constructor only creates the connection object, so playerService and serviceBound keep
     * their defaults unless the callbacks below run.
     */
    public videoplayer_activity() {
        // the connection is created but never kept or bound
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the binder comes from PlayerService.
                playerService = ((PlayerService.LocalBinder) service).getService();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
    }

    /**
     * Builds the system screen that grants overlay permission for this package; the result comes
     * back in onActivityResult under request code 2084.
     */
    public final void requestOverlayPermission() {

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(intent, 2084);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2084: overlay permission request
        if (requestCode == 2084) {
            // The settings screen gives no OK result, so the permission itself is checked again,
            // whichever way the user came back.
            if (Settings.canDrawOverlays(getApplicationContext())) {
                startFloatingPlayer();
            } else {
                // Offered when overlay permission is still missing: one button asks again, the
                // other only closes the dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Need Permissions");
                alertDialog.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
                alertDialog.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This starts the settings screen again, so the result reaches
                        // onActivityResult once more and the permission is checked again.
                        requestOverlayPermission();
                        dialog.cancel();
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Hands playback to the floating service: the intent carries the list, the current index and
     * the player position in milliseconds, so the popup can resume the same item at the same
     * moment.
     */
    public final void startFloatingPlayer() {
        Intent intent = new Intent(videoplayer_activity.this,
                floating.class);
        intent.putExtra("position", currentIndex);
        intent.putExtra("list", (Serializable) videoList);
        // This must be read before onBackPressed below releases the player.
        intent.putExtra("current", player.getCurrentPosition());
        // With no list, the floating player plays the intent's data URI.
        intent.setData(getIntent().getData());
        startService(intent);
        // Closes this screen and releases its player, so that only the floating service keeps
        // playing. If the screen is locked, onBackPressed does nothing and this screen stays open.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While the controls are locked, back presses are ignored; otherwise the player is
        // released before the activity finishes, so no audio keeps running after the screen
        // closes.
        if (!locked) {
            player.release();
            super.onBackPressed();
        }
    }


    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title feature and the fullscreen flag are set before setContentView, because window
        // features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videoplayer);
        int currPixel;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // The real metrics include system bars, and they follow the current orientation, which the
        // title-width branch below relies on.
        display.getRealMetrics(outMetrics);
        brightness = AppPreferences.get(this).getBrightness();
        final String userAgent = Util.getUserAgent(this, "all.format.video.player.videoplayer.music.free.online.hd");
        playlistDialog = new BottomSheetDialog(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The saved speed defaults to 1 (normal) when nothing has been stored yet.
        lastSpeed = AppPreferences.get(this).prefs.getFloat("last_speed", 1);
        playerView = findViewById(R.id.player_view);
        // The intent extras give the index, the list and the start position; without extras these
        // are 0, null and 0.
        currentIndex = getIntent().getIntExtra("position", 0);
        videoList = (List<VideoItem>) getIntent().getSerializableExtra("list");
        currentPosition = getIntent().getLongExtra("current", 0);
        player = new SimpleExoPlayer.Builder(this).build();
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, userAgent);

        // One progressive source is built per list entry, in list order, so the player's window
        // index matches the list index used by the title, share and playlist code.
        MediaSource[] mediaSourcesArray;
        if (videoList != null) {
            mediaSourcesArray = new MediaSource[videoList.size()];
            for (int i = 0; i < videoList.size(); i++) {
                // Each source checks whether to keep loading after every 1048576 bytes (1 MiB) of
                // data, and retries loads under the default error policy.
                mediaSourcesArray[i] = new ProgressiveMediaSource.Factory(defaultDataSourceFactory, new DefaultExtractorsFactory())
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy()).setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(Uri.parse(videoList.get(i).path));
            }
            // A single item is played directly; two or more are joined, so the player moves from
            // one to the next as a playlist.
            mediaSource = (mediaSourcesArray.length == 1) ? mediaSourcesArray[0] :
                    new ConcatenatingMediaSource(mediaSourcesArray);
        } else {
            // With no list, the data URI of the launching intent is the only source, so its window
            // index is always 0.
            mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory, new DefaultExtractorsFactory())
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy()).setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(Uri.parse(getIntent().getDataString()));
        }
        // Applies the saved brightness to this window only; the system brightness setting is left
        // as it is.
        windowParams = getWindow().getAttributes();
        windowParams.screenBrightness = brightness;
        getWindow().setAttributes(windowParams);
        // Speed is applied before prepare, so playback starts at the saved rate.
        playbackParameters = new PlaybackParameters(lastSpeed);
        player.setPlaybackParameters(playbackParameters);
        playerView.setPlayer(player);
        // The source is prepared before seekTo, so the index and position refer to windows of this
        // source. For example, index 2 and 30000 start the third list item at 30 seconds.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.seekTo(currentIndex, currentPosition);
        rotateButton = findViewById(R.id.rotate);
        lockButton = findViewById(R.id.lock);
        ImageButton playButton = findViewById(R.id.exo_play);
        ImageButton pauseButton = findViewById(R.id.exo_pause);
        unlockButton = findViewById(R.id.unlock);
        cropButton = findViewById(R.id.exo_crop);
        backButton = findViewById(R.id.back);
        shareButton = findViewById(R.id.share);
        brightnessButton = findViewById(R.id.brightness);
        volumeButton = findViewById(R.id.exo_volume);
        playerSpeedText = findViewById(R.id.pspeed);
        repeatButton = findViewById(R.id.repeat);
        popupButton = findViewById(R.id.popup);
        playlistButton = findViewById(R.id.playlist);
        // The playlist sheet is built once here and reused each time playlist() shows it; the list
        // starts scrolled to the current index.
        View sight = getLayoutInflater().inflate(R.layout.playlist_sheet, null);
        RecyclerView playlistRecycler = sight.findViewById(R.id.r1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        playlistRecycler.setLayoutManager(linearLayoutManager);
        playlistRecycler.getLayoutManager().scrollToPosition(currentIndex);
        // The adapter gets the same player instance, so taps in the playlist act on this playback.
        playlistRecycler.setAdapter(new PlaylistAdapter(this, videoList, player));
        playlistDialog.setContentView(sight);
        // Shows the saved speed with an X suffix; for example 1.5 is shown as 1.5X.
        playerSpeedText.setText(String.format("%sX", lastSpeed));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides all four control groups and leaves only the unlock button visible, so taps
                // on the screen cannot reach the hidden controls.
                locked = !locked;
                ((LinearLayout) findViewById(R.id.bottom_control)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.center_left_control)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.top_control)).setVisibility(View.INVISIBLE);
                ((LinearLayout) findViewById(R.id.center_right_control)).setVisibility(View.INVISIBLE);
                unlockButton.setVisibility(View.VISIBLE);
                // The locked state is also stored in preferences.
                AppPreferences.get(getApplicationContext()).setLocked(true);
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleResizeMode();
            }
        });
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBrightnessDialog();
            }
        });
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeDialog();
            }
        });
        playerSpeedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedDialog();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRepeat(v);
            }
        });
        titleText = findViewById(R.id.title);
        // In portrait the width in pixels is taken, in landscape the height, so in both cases
        // screenWidth holds the dimension that is horizontal in portrait. The title gets one
        // seventh of it in portrait and all of it in landscape; for example 1080 px gives 154 px
        // in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            currPixel = outMetrics.widthPixels;
            ViewGroup.LayoutParams tt = titleText.getLayoutParams();
            tt.width = currPixel / 7;
            titleText.setLayoutParams(tt);
            screenWidth = currPixel;
        } else {
            currPixel = outMetrics.heightPixels;
            ViewGroup.LayoutParams tt = titleText.getLayoutParams();
            tt.width = currPixel;
            titleText.setLayoutParams(tt);
            screenWidth = currPixel;
        }
        // List entries supply their own title; a bare URI gets one from its last path segment
        // (file scheme) or its DISPLAY_NAME column (content scheme). Any other scheme leaves the
        // title empty.
        if (videoList != null) {
            titleText.setText(videoList.get(currentIndex).title);

        } else {
            String scheme = getIntent().getData().getScheme();
            String title = "";
            if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                title = getIntent().getData().getLastPathSegment();
            } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                // The cursor is closed whether or not a row was found; if there is no first row,
                // the title stays empty.
                Cursor cursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String column = MediaStore.Video.Media.DISPLAY_NAME;
                    title = cursor.getString(cursor.getColumnIndex(column));

                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            titleText.setText(title);
        }
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });
        // The only callback that does work is onPositionDiscontinuity; the others are empty.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackSuppressionReasonChanged(int reason) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // the player moved to another item of the playlist
                if (player.getCurrentWindowIndex() != currentIndex) {
                    // This keeps currentIndex matching the item now playing, so share() and the
                    // floating player use the right entry. For a single source the index stays 0
                    // and this branch never runs.
                    currentIndex = player.getCurrentWindowIndex();
                    titleText.setText(videoList.get(currentIndex).title);
                    // The playlist sheet closes once playback moves to another item, for example
                    // after a tap in the list.
                    playlistDialog.dismiss();
                }
            }
        });
        // Touch gestures on the video go to PlayerGestureListener, which gets the player, the view
        // and the audio manager.
        playerView.setOnTouchListener(
                new PlayerGestureListener(this, player, playerView, audioManager)
        );
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup(v);
            }
        });
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlist(v);
            }
        });
    }

    /**
     * Asks for the other orientation based on the current one. Landscape follows the sensor, so
     * either landscape side is allowed, while portrait is fixed.
     */
    public void toggleOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen clears the lock and shows the controls again, and playback is paused
        // without releasing the player.
        if (locked) {
            unlock();
        }
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width is recomputed from the stored screenWidth, with the same rule as onCreate: all
        // of it in landscape, one seventh in portrait.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams tt = titleText.getLayoutParams();
            tt.width = screenWidth;
            titleText.setLayoutParams(tt);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.LayoutParams tt = titleText.getLayoutParams();
            tt.width = screenWidth / 7;
            titleText.setLayoutParams(tt);
        }
    }

    /**
     * The dialog works in percent: a saved brightness of 0.6 opens the bar at 60.
     */
    public void showBrightnessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.control);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.brightness_dialog, null);
        final TextView progress = view.findViewById(R.id.progress);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        final int bri = (int) (AppPreferences.get(this).getBrightness() * 100);
        seekBar.setProgress(bri);
        progress.setText(Integer.toString(bri));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i1, boolean b) {
                // Moving the bar to 40 sets the window brightness to 0.4 and saves 0.4 as the new
                // preference.
                windowParams.screenBrightness = i1 / 100f;
                getWindow().setAttributes(windowParams);
                seekBar.setProgress(i1);
                progress.setText(Integer.toString(i1));
                AppPreferences.get(getApplicationContext()).setBrightness(windowParams.screenBrightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        builder.setView(view);
        builder.show();
    }

    /**
     * Speed is kept in hundredths inside an AtomicInteger, a mutable holder that both button
     * listeners share; for example 1.25 becomes 125.
     */
    public void showSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.control);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.playback_dialog, null);
        ImageButton down = view.findViewById(R.id.sdown);
        ImageButton up = view.findViewById(R.id.sup);
        // setSpeed writes to this view, so it may only be called after this dialog has been opened
        // at least once.
        speedDialogText = view.findViewById(R.id.dspeed);
        // The speed is read from preferences, not from lastSpeed, so reopening the dialog shows
        // the value most recently saved by setSpeed.
        AtomicInteger speed = new AtomicInteger((int) (AppPreferences.get(this).prefs.getFloat("last_speed", 1) * 100));
        speedDialogText.setText(Integer.toString(speed.get()));
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseSpeed(speed);
            }
        });
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseSpeed(speed);
            }
        });
        builder.setView(view);
        builder.show();
    }


    /**
     * The bar runs from 0 to the music stream's maximum and starts at the current stream volume.
     */
    public void showVolumeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.control);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.volume_dialog, null);
        volumeText = view.findViewById(R.id.progress);
        volumeSeekBar = view.findViewById(R.id.seekBar);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(volume);
        volumeText.setText(Integer.toString(volume));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                seekBar.setProgress(i);
                volumeText.setText(Integer.toString(i));
                // Sets the device's music stream volume directly; a flags value of 0 shows no
                // system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        builder.setView(view);
        builder.show();
    }

    /**
     * Below 100 the speed rises in steps of 5, from 100 up in steps of 10. A step past 401 is
     * undone, so 400 stays at 400 and 395 goes to 405 and then back to 395.
     */
    public void increaseSpeed(AtomicInteger speed) {
        if (speed.get() < 100) {
            speed.set(speed.get() + 5);
        } else {
            speed.set(speed.get() + 10);
            if (speed.get() > 401) {
                speed.set(speed.get() - 10);
            }
        }
        setSpeed(speed.get());
    }

    /**
     * Up to 100 the speed falls in steps of 5, with a floor: 25 goes to 20, which is below 24, so
     * it is restored to 25. Above 100 it falls in steps of 10; for example 110 goes to 100.
     */
    public void decreaseSpeed(AtomicInteger speed) {
        if (speed.get() <= 100) {
            speed.set(speed.get() - 5);
            if (speed.get() < 24) {
                speed.set(speed.get() + 5);
            }
        } else {
            speed.set(speed.get() - 10);
        }
        setSpeed(speed.get());
    }

    // cycles fit -> fill -> zoom -> fit
    public void toggleResizeMode() {
        // The icon shown is the mode a tap will switch to next, not the mode now in use.
        if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
            cropButton.setImageResource(R.drawable.fit);
        } else if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            cropButton.setImageResource(R.drawable.zoom);
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        } else if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            cropButton.setImageResource(R.drawable.full);
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }
    }

    /**
     * repeatOne mirrors the player's repeat mode and is flipped only after the mode is set, so
     * each tap alternates between repeating one item and no repeat.
     */
    public void toggleRepeat(View view) {
        if (!repeatOne) {
            repeatButton.setImageResource(R.drawable.repeatone);
            // repeat the current item
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        } else {
            repeatButton.setImageResource(R.drawable.repeat);
            // repeat off
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        repeatOne = !repeatOne;
    }

    public void share() {
        // Playback is paused before the chooser opens.
        player.setPlayWhenReady(false);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        if (videoList != null) {
            // The list entry's path is sent as the stream URI, and its title as both text and
            // subject.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoList.get(currentIndex).path));
            shareIntent.putExtra(Intent.EXTRA_TEXT, videoList.get(currentIndex).title);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoList.get(currentIndex).title);
        } else {
            // With no list, the intent's data URI and the shown title are sent.
            shareIntent.putExtra(Intent.EXTRA_STREAM, getIntent().getData());
            shareIntent.putExtra(Intent.EXTRA_TEXT, titleText.getText().toString());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleText.getText().toString());
        }
        startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    /**
     * progress is a speed in hundredths; for example 150 sets 1.5x, shows 1.5X on the player, and
     * saves 1.5 as last_speed.
     */
    public final void setSpeed(int progress) {
        speedDialogText.setText(Integer.toString(progress));
        playbackParameters = new PlaybackParameters((float) progress / 100);
        player.setPlaybackParameters(playbackParameters);
        playerSpeedText.setText(String.format("%sX", (float) progress / 100));
        // commit() writes synchronously, so the next showSpeedDialog reads the new value.
        AppPreferences.get(getApplicationContext()).prefs.edit().putFloat("last_speed", (float) progress / 100).commit();
    }

    public final void unlock() {
        // This flips the flag rather than clearing it, so it is only called while locked: from the
        // unlock button, which is visible only after locking, and from onPause under a locked
        // check.
        locked = !locked;
        ((LinearLayout) findViewById(R.id.bottom_control)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.center_left_control)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.top_control)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.center_right_control)).setVisibility(View.VISIBLE);
        unlockButton.setVisibility(View.INVISIBLE);
        // This clears the stored lock by writing false under the key "lock".
        AppPreferences.get(getApplicationContext()).prefs.edit().putBoolean("lock", false).commit();
    }

    /**
     * From Android M on, overlay permission is checked first; if it is missing, the settings
     * screen opens and onActivityResult continues the flow. Older versions start the floating
     * player at once.
     */
    public void popup(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, 2084);
            } else {
                startFloatingPlayer();
            }
        } else {
            startFloatingPlayer();
        }
    }

    /**
     * Shows the sheet built in onCreate; its content is not rebuilt on each show.
     */
    public void playlist(View view) {
        playlistDialog.show();
    }
}
