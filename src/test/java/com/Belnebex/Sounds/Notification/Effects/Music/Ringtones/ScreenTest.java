package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final List<ActivityController<Audio462610>> started = new ArrayList<>();
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        TestSupport.boot(3725000);
        events = PlaylistTest.listen(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio462610> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        TestSupport.stopAll();
    }

    private Audio462610 start() throws Exception {
        ActivityController<Audio462610> controller = Robolectric.buildActivity(Audio462610.class).setup();
        started.add(controller);
        TestSupport.settle();
        return controller.get();
    }

    private static View row(Audio462610 activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    @Test
    public void firstStartExpandsNextLoadsRefreshExpands() throws Exception {
        Audio462610 first = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(first.getFileStreamPath(PlaylistTest.FILE).exists());
        started.get(0).pause().stop().destroy();
        TestSupport.settle();

        events.clear();
        Audio462610 activity = start();
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), events);
        assertEquals("Chime", TestSupport.text(row(activity, 1), R.id.item_title));

        events.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        TestSupport.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    private static String contextMenu(View row) {
        row.performLongClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            sb.append(item.getGroupId()).append(':').append(item.getItemId()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void rowMenuDependsOnPhoneAndTapPlays() throws Exception {
        Audio462610 activity = start();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("6:1 1:1 2:1 3:1 4:1", contextMenu(row(activity, 1)));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("6:1 2:1 3:1 4:1", contextMenu(row(activity, 1)));

        row(activity, 2).performClick();
        TestSupport.settle();
        assertEquals("Alarm Clock", TestSupport.service(AudioService.class).getCurrentItem().title);
        assertEquals("1:02:05", TestSupport.text(activity.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void modeButtonsAndMenuSetModes() throws Exception {
        Audio462610 activity = start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
                R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "SHUFFLE", "SEQUENTIAL"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off,
                R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        for (int i = 0; i < 5; i++) {
            activity.findViewById(i < 3 ? R.id.indicator_repeat : R.id.indicator_shuffle).performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString(i < 3 ? "REPEAT_MODE" : "PLAYLIST_MODE", null));
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i]).isChecked());
        }

        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off,
                R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        String[] set = {"ALL_TRACKS", "ONE_TRACK", "OFF", "SHUFFLE", "SEQUENTIAL"};
        for (int i = 0; i < 5; i++) {
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(set[i], prefs.getString(i < 3 ? "REPEAT_MODE" : "PLAYLIST_MODE", null));
        }
    }

    private static void expectTicks(View view, int... visibilities) {
        for (int visibility : visibilities) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(visibility, view.getVisibility());
        }
    }

    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        Audio462610 activity = start();
        View time = activity.findViewById(R.id.time_current);
        activity.findViewById(R.id.pause).performClick();
        TestSupport.settle();
        expectTicks(time, View.INVISIBLE, View.VISIBLE);

        activity.findViewById(R.id.play).performClick();
        TestSupport.settle();
        expectTicks(time, View.VISIBLE, View.VISIBLE);

        activity.findViewById(R.id.pause).performClick();
        TestSupport.settle();
        expectTicks(time, View.INVISIBLE);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        TestSupport.settle();
        assertEquals(View.VISIBLE, time.getVisibility());
        expectTicks(time, View.VISIBLE, View.VISIBLE);
    }
}
