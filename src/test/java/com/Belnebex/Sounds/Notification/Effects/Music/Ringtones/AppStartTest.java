/*
 * Launches the main screen under Robolectric, prints the toolbar title, the laid-out rows and the
 * playback controls, then checks them and saves a rendering of the window. tearDown stops the
 * services started during each test.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and prints what the screen shows; the README's start
 * command. The screenshot lands in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @After
    public void tearDown() {
        TestSupport.stopAll();
    }

    @Test
    public void startShowsTitleTracksAndControls() throws Exception {
        TestSupport.boot(3000);
        // setup() takes the activity through create, start and resume before anything is checked.
        ActivityController<Audio462610> controller = Robolectric.buildActivity(Audio462610.class).setup();
        Audio462610 activity = controller.get();
        TestSupport.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        // Only rows the RecyclerView has laid out are its children, so this prints the visible
        // rows, not the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + TestSupport.text(list.getChildAt(i), R.id.item_title)
                    + " - " + TestSupport.text(list.getChildAt(i), R.id.item_description));
        }
        System.out.println("Controls: " + TestSupport.text(activity.getWindow().getDecorView(), R.id.track_title)
                + ", " + TestSupport.text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + TestSupport.text(activity.getWindow().getDecorView(), R.id.time_total)
                + ", play " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        assertEquals(activity.getString(R.string.Audio462610_activity_title), toolbar.getTitle().toString());
        // Each entry of the track files array must give one adapter item.
        assertEquals(activity.getResources().getStringArray(R.array.Audio462610_track_files).length,
                list.getAdapter().getItemCount());
        assertEquals("Bell", TestSupport.text(list.getChildAt(0), R.id.item_title));
        // A fresh launch plays the first track.
        assertEquals("Bell", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // A visible pause button shows that the first track is playing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Starting the screen must write the playlist file into the app's files folder.
        assertTrue(activity.getFileStreamPath("Audio462610_playlist.json").exists());

        View root = activity.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size; NATIVE graphics mode lets the draw call
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the directory the tests run in.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
