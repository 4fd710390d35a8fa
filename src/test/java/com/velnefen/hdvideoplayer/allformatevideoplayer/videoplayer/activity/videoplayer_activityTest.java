/*
 * Drives the player screen under Robolectric through its public fields, its views and the shadows
 * of the intents, dialogs and windows it creates. Each test starts the screen either with a
 * three-item list (a, b, c at 5000 ms) or with a single ACTION_VIEW URI. It then clicks controls,
 * idling the main looper so that posted work settles, and checks player state, views, saved
 * preferences and started activities or services. The popup test also runs the floating service
 * from the intent the screen produced, so the handoff is checked from both ends.
 */
package com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.R;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.service.floating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class videoplayer_activityTest {
    /**
     * The four control bars that locking hides and unlocking shows; assertLocked checks each of
     * them.
     */
    static final int[] BARS = {R.id.top_control, R.id.center_left_control, R.id.center_right_control, R.id.bottom_control};

    /**
     * An ArrayList is used because it is Serializable and can travel as an extra; the three paths
     * sit under /sdcard, and the player starts at the given item at 5000 ms.
     */
    static Intent listIntent(int position) {
        return new Intent(RuntimeEnvironment.getApplication(), videoplayer_activity.class)
                .putExtra("list", new ArrayList<>(Arrays.asList(new VideoItem("/sdcard/a.mp4", "a"),
                        new VideoItem("/sdcard/b.mp4", "b"), new VideoItem("/sdcard/c.mp4", "c"))))
                .putExtra("position", position).putExtra("current", 5000L);
    }

    /**
     * setup runs the activity through create, start and resume, and the idle that follows runs
     * anything posted during that, so assertions see settled state.
     */
    static ActivityController<videoplayer_activity> start(Intent intent) {
        ActivityController<videoplayer_activity> controller = Robolectric.buildActivity(videoplayer_activity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static videoplayer_activity open(int position) {
        return start(listIntent(position)).get();
    }

    static String title(videoplayer_activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Returns the resource id the button's drawable was created from, so a test can compare it
     * with R.drawable values.
     */
    static int icon(videoplayer_activity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Idles after the click so that work posted by the click handler has run before the caller
     * asserts.
     */
    static void click(videoplayer_activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers every query with one DISPLAY_NAME row, "holiday.mp4"; titlesASingleUriByItsScheme
     * registers it under the media.test authority.
     */
    public static class Names extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {"holiday.mp4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Opens the screen with no list, only the given URI as its data.
     */
    static String titleOf(String uri) {
        return title(start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get());
    }

    @Test
    public void playsTheListFromTheGivenItemAndOffset() {
        // Item 1 of the list is b, so both the title and the player index follow the position
        // extra, and the current extra gives the 5000 ms offset.
        videoplayer_activity activity = open(1);
        assertEquals("b", title(activity));
        assertEquals(1, activity.player.getCurrentWindowIndex());
        assertEquals(5000, activity.player.getCurrentPosition());
    }

    @Test
    public void titlesASingleUriByItsScheme() {
        assertEquals("clip.mp4", titleOf("file:///sdcard/Movies/clip.mp4"));
        // The provider must be registered before the content URI is opened. A file URI is titled
        // by its last path segment, a content URI by its DISPLAY_NAME column, and a data URI by an
        // empty string.
        Robolectric.setupContentProvider(Names.class, "media.test");
        assertEquals("holiday.mp4", titleOf("content://media.test/video/7"));
        assertEquals("", titleOf("data:video/mp4;base64,AAAA"));
    }

    @Test
    public void backReleasesThePlayerAndLeavesUnlessLocked() throws Exception {
        videoplayer_activity activity = open(0);
        // While locked, back leaves the screen open; after unlock, the back button finishes it.
        click(activity, R.id.lock);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(activity, R.id.unlock);
        // The playback thread is captured before leaving, because the player is released
        // afterwards; the join with a five-second limit, followed by isAlive, checks that release
        // stopped the thread.
        Thread playback = activity.player.getPlaybackLooper().getThread();
        click(activity, R.id.back);
        assertTrue(activity.isFinishing());
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void sharePausesAndOffersTheCurrentItem() {
        // For list item 1, the stream is its bare path parsed as a URI and the text is its title,
        // and sharing pauses playback.
        videoplayer_activity activity = open(1);
        click(activity, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Video", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("/sdcard/b.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("b", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(activity.player.getPlayWhenReady());

        // For a single file URI, the URI itself is the stream and the file name is the subject.
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/clip.mp4"))).get();
        click(activity, R.id.share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///sdcard/clip.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("clip.mp4", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    static void assertLocked(videoplayer_activity activity, boolean locked) {
        for (int bar : BARS) {
            assertEquals(locked ? View.INVISIBLE : View.VISIBLE, activity.findViewById(bar).getVisibility());
        }
        assertEquals(locked ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.unlock).getVisibility());
        // The default is !locked, so a missing "lock" key fails the check whichever state is
        // expected.
        assertEquals(locked, AppPreferences.get(activity).prefs.getBoolean("lock", !locked));
    }

    @Test
    public void lockHidesTheBarsUntilUnlockOrPause() {
        ActivityController<videoplayer_activity> controller = start(listIntent(0));
        videoplayer_activity activity = controller.get();
        click(activity, R.id.lock);
        assertLocked(activity, true);
        click(activity, R.id.unlock);
        assertLocked(activity, false);
        click(activity, R.id.lock);
        // Pausing while locked clears the lock and stops playback.
        controller.pause();
        assertLocked(activity, false);
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void cropCyclesFillZoomFit() {
        videoplayer_activity activity = open(0);
        assertEquals(R.drawable.full, icon(activity, R.id.exo_crop));
        // Each row is the resize mode and the icon expected after one more click, starting from
        // FIT with the full icon: FIT to FILL to ZOOM and back to FIT.
        int[][] steps = {{AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.fit},
                {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, R.drawable.zoom}, {AspectRatioFrameLayout.RESIZE_MODE_FIT, R.drawable.full}};
        for (int[] step : steps) {
            click(activity, R.id.exo_crop);
            assertEquals(step[0], activity.playerView.getResizeMode());
            assertEquals(step[1], icon(activity, R.id.exo_crop));
        }
    }

    @Test
    public void brightnessDialogShowsAndSetsTheSavedBrightness() {
        AppPreferences.get(RuntimeEnvironment.getApplication()).setBrightness(0.3f);
        videoplayer_activity activity = open(0);
        click(activity, R.id.brightness);
        SeekBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar);
        // Progress is brightness times 100, so a saved 0.3 shows as 30, and moving the bar to 80
        // gives a window brightness of 0.8 that is also saved.
        assertEquals(30, bar.getProgress());
        bar.setProgress(80);
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.8f, AppPreferences.get(activity).getBrightness(), 0.001f);
    }

    @Test
    public void volumeDialogSetsTheMusicVolume() {
        videoplayer_activity activity = open(0);
        AudioManager audio = activity.audioManager;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        click(activity, R.id.exo_volume);
        SeekBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar);
        // The bar spans the music stream's full range, and its progress is applied directly as the
        // volume: 4 on the bar means volume 4.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speedDialogStepsWithinItsBounds() {
        videoplayer_activity activity = open(0);
        click(activity, R.id.pspeed);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dspeed).getRootView();
        TextView shown = dialog.findViewById(R.id.dspeed);
        dialog.findViewById(R.id.sup).performClick();
        // Speed is shown as a percentage: one step up from 100 gives 110, which is player speed
        // 1.1, the label 1.1X and the saved last_speed.
        assertEquals("110", shown.getText().toString());
        assertEquals(1.1f, activity.player.getPlaybackParameters().speed, 0.001f);
        assertEquals("1.1X", ((TextView) activity.findViewById(R.id.pspeed)).getText().toString());
        assertEquals(1.1f, AppPreferences.get(activity).prefs.getFloat("last_speed", 0), 0.001f);
        // At 10 per step, 40 more steps would reach 510 and 60 steps down would go below zero, so
        // the text stops at the bounds 400 and 25.
        for (int i = 0; i < 40; i++) {
            dialog.findViewById(R.id.sup).performClick();
        }
        assertEquals("400", shown.getText().toString());
        for (int i = 0; i < 60; i++) {
            dialog.findViewById(R.id.sdown).performClick();
        }
        assertEquals("25", shown.getText().toString());
    }

    @Test
    public void repeatTogglesRepeatOne() {
        videoplayer_activity activity = open(0);
        click(activity, R.id.repeat);
        assertEquals(Player.REPEAT_MODE_ONE, activity.player.getRepeatMode());
        assertEquals(R.drawable.repeatone, icon(activity, R.id.repeat));
        click(activity, R.id.repeat);
        assertEquals(Player.REPEAT_MODE_OFF, activity.player.getRepeatMode());
        assertEquals(R.drawable.repeat, icon(activity, R.id.repeat));
    }

    @Test
    public void rotateTurnsAndTheTitleWidthFollows() {
        ActivityController<videoplayer_activity> controller = start(listIntent(0));
        videoplayer_activity activity = controller.get();
        // The title width is the screen width divided by 7 in portrait; a short side of 700 px
        // would give 100. After rotating, the width is the full short side.
        int shortSide = activity.screenWidth;
        assertEquals(shortSide / 7, activity.titleText.getLayoutParams().width);
        click(activity, R.id.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Setting the landscape qualifier before configurationChange makes the activity rebuild
        // its layout as a real rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(shortSide, activity.titleText.getLayoutParams().width);
        click(activity, R.id.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void playlistPickMovesThePlayerAndClosesTheSheet() {
        videoplayer_activity activity = open(0);
        click(activity, R.id.playlist);
        assertTrue(activity.playlistDialog.isShowing());
        RecyclerView list = activity.playlistDialog.findViewById(R.id.r1);
        // The sheet was shown and the main looper idled, so the list is laid out and the view
        // holder for row 2 exists.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.player.getCurrentWindowIndex());
        assertEquals("c", title(activity));
        assertFalse(activity.playlistDialog.isShowing());
    }

    /**
     * Sends a down event, five evenly spaced moves 10 ms apart and an up event at 60 ms; from y 80
     * to y 20, the moves fall at 68, 56, 44, 32 and 20.
     */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void dragsSetVolumeBrightnessAndPosition() {
        videoplayer_activity activity = open(0);
        View view = activity.playerView;
        float w = view.getWidth(), h = view.getHeight();
        int volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward drag of 0.6 of the height on the right half adds about 0.6 of the maximum
        // volume to the starting volume.
        drag(view, w * 0.8f, h * 0.8f, w * 0.8f, h * 0.2f);
        assertTrue(activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // An upward drag of 0.2 of the height on the left half adds 0.2 to the brightness, so 0.7
        // means the window started at 0.5.
        drag(view, w * 0.3f, h * 0.7f, w * 0.3f, h * 0.5f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(0.7f, AppPreferences.get(activity).getBrightness(), 0.01f);
        // A drag across half the width seeks 0.5 × 100000 = 50000 ms past the 5000 ms start, which
        // gives 55000, with 1000 ms of slack.
        drag(view, w * 0.1f, h * 0.25f, w * 0.6f, h * 0.25f);
        assertEquals(55000, activity.player.getCurrentPosition(), 1000);
    }

    /**
     * Counts the views that the application's shadow window manager holds, which include the
     * floating overlay.
     */
    static int overlayWindows() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
    }

    @Test
    public void popupHandsThePlaceToTheFloatingPlayerUntilClosed() {
        ShadowSettings.setCanDrawOverlays(true);
        videoplayer_activity activity = open(1);
        click(activity, R.id.popup);
        // The service intent carries the current item, the offset and the whole list; item 2 is
        // checked to show that it is more than the current entry.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(floating.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("position", -1));
        assertEquals(5000, start.getLongExtra("current", -1));
        assertEquals("c", ((List<VideoItem>) start.getSerializableExtra("list")).get(2).title);
        assertTrue(activity.isFinishing());

        int before = overlayWindows();
        // Running the started service adds one overlay window and resumes at item 1; its close
        // button removes the window and stops the service.
        ServiceController<floating> controller = Robolectric.buildService(floating.class, start).create().startCommand(0, 1);
        assertEquals(before + 1, overlayWindows());
        assertEquals(1, controller.get().player.getCurrentWindowIndex());
        controller.get().floatingView.findViewById(R.id.close).performClick();
        assertEquals(before, overlayWindows());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A single-URI screen hands over no list, and the service still opens its window from the
        // data URI.
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/clip.mp4"))).get();
        click(activity, R.id.popup);
        before = overlayWindows();
        Robolectric.buildService(floating.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(before + 1, overlayWindows());
    }

    @Test
    public void withoutOverlayPermissionPopupAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        videoplayer_activity activity = open(0);
        click(activity, R.id.popup);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Without overlay permission, the popup opens the overlay settings screen for a result
        // with this request code.
        assertEquals(2084, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Once permission has been granted, the service starts even when the settings screen
        // returns RESULT_CANCELED.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(floating.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(false);
        activity = open(0);
        click(activity, R.id.popup);
        // If permission is still missing when settings returns, a "Need Permissions" dialog is
        // shown and the screen stays open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Need Permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
