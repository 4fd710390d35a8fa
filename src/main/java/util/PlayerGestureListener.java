package util;

import android.app.Activity;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Drags on the video: across it seeks, up and down on the right half sets the music volume, on
 * the left half the window's brightness. A plain tap goes on to the PlayerView, which shows or
 * hides its controls.
 */
public class PlayerGestureListener implements View.OnTouchListener {
    // a drag across the whole width of the view seeks this far
    private static final long SEEK_SPAN_MS = 100_000;

    private final Activity activity;
    private final SimpleExoPlayer player;
    private final AudioManager audioManager;
    private final GestureDetector detector;
    private boolean dragging;
    private float startX, startY, startBrightness;
    private long startPosition;
    private int startVolume;

    public PlayerGestureListener(Activity activity, SimpleExoPlayer player,
                                 final PlayerView playerView, AudioManager audioManager) {
        this.activity = activity;
        this.player = player;
        this.audioManager = audioManager;
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                dragging = true;
                float across = (event.getX() - startX) / playerView.getWidth();
                float up = (startY - event.getY()) / playerView.getHeight();
                if (Math.abs(event.getX() - startX) > Math.abs(event.getY() - startY)) {
                    seek(across);
                } else if (startX > playerView.getWidth() / 2f) {
                    changeVolume(up);
                } else {
                    changeBrightness(up);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            startX = event.getX();
            startY = event.getY();
            startPosition = player.getCurrentPosition();
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
        }
        detector.onTouchEvent(event);
        // a drag is consumed, so that its lift does not also toggle the controls
        return dragging;
    }

    private void seek(float across) {
        player.seekTo(Math.max(0, startPosition + (long) (across * SEEK_SPAN_MS)));
    }

    private void changeVolume(float up) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = Math.max(0, Math.min(max, startVolume + Math.round(up * max)));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void changeBrightness(float up) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = Math.max(0, Math.min(1, startBrightness + up));
        activity.getWindow().setAttributes(params);
        AppPreferences.get(activity).setBrightness(params.screenBrightness);
    }
}
