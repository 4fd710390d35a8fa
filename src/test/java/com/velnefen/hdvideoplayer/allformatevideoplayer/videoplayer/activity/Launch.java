/*
 * Builds the launch intent from a system property, runs the activity through its setup lifecycle
 * and lets the main looper run for one second. It then prints the title text, the speed text and
 * the current item index, and writes the drawn window to a PNG file. With one path the intent
 * carries only a file URI; with more, it carries a list of items titled by file name, starting at
 * item 0.
 */
package com.velnefen.hdvideoplayer.allformatevideoplayer.videoplayer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the screen under Robolectric on the video files named by -Dvideos (see README): one file
 * as another app opens it, two or more as a list. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // Paths are joined by the platform path separator, ':' on Unix and ';' on Windows; if the
        // property is missing, split throws a NullPointerException.
        String[] paths = System.getProperty("videos").split(File.pathSeparator);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(paths[0]).getAbsoluteFile()));
        if (paths.length > 1) {
            ArrayList<VideoItem> list = new ArrayList<>();
            for (String path : paths) {
                list.add(new VideoItem(new File(path).getAbsolutePath(), new File(path).getName()));
            }
            // The view intent is replaced, so with a list the first path's URI is not passed; that
            // file reaches the screen only as list item 0.
            intent = new Intent().putExtra("list", list).putExtra("position", 0);
        }
        // The target class is set on whichever intent was kept.
        intent.setClass(RuntimeEnvironment.getApplication(), videoplayer_activity.class);
        videoplayer_activity activity = Robolectric.buildActivity(videoplayer_activity.class, intent).setup().get();
        // Advances the paused main looper by one second, so posted and delayed work within that
        // time runs before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("title: " + activity.titleText.getText());
        System.out.println("speed: " + activity.playerSpeedText.getText());
        System.out.println("item: " + activity.player.getCurrentWindowIndex());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The png property overrides the default output path, and the folder it names must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + System.getProperty("png", "target/screen.png"));
    }
}
