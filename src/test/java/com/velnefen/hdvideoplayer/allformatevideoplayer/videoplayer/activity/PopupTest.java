package com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.activity;

import static com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.activity.videoplayer_activityTest.click;
import static com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.activity.videoplayer_activityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.R;
import com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.service.floating;

import java.util.List;

import model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    static int overlayWindows() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
    }

    @Test
    public void popupHandsThePlaceToTheFloatingPlayerUntilClosed() {
        ShadowSettings.setCanDrawOverlays(true);
        videoplayer_activity activity = open(1);
        click(activity, R.id.popup);
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(floating.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("position", -1));
        assertEquals(5000, start.getLongExtra("current", -1));
        assertEquals("c", ((List<VideoItem>) start.getSerializableExtra("list")).get(2).title);
        assertTrue(activity.isFinishing());

        int before = overlayWindows();
        ServiceController<floating> controller = Robolectric.buildService(floating.class, start).create().startCommand(0, 1);
        assertEquals(before + 1, overlayWindows());
        assertEquals(1, controller.get().player.getCurrentWindowIndex());
        controller.get().floatingView.findViewById(R.id.close).performClick();
        assertEquals(before, overlayWindows());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionPopupAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        videoplayer_activity activity = open(0);
        click(activity, R.id.popup);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2084, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(floating.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        activity = open(0);
        click(activity, R.id.popup);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Need Permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
