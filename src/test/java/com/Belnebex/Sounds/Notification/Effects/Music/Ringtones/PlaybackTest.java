/*
 * Robolectric tests that drive the player screen through clicks, option and context menu items and
 * seek-bar callbacks, then check the bound AudioService's state, playlist index, position and the
 * title and play/pause views. Every test calls start() first, which prepares the environment,
 * builds the activity and looks up the service, and tearDown stops everything afterwards. Each
 * helper action ends with TestSupport.settle() so that assertions see the effects of posted work.
 * Playback time moves forward only through the main looper clock, and ShadowMediaPlayer providers
 * and exceptions decide track durations and failures.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import static com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlaybackState.*;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Rebuilt by start() in every test; one test swaps in a second activity while keeping the same
     * service.
     */
    private Audio462610 activity;
    private AudioService service;

    @After
    public void tearDown() {
        TestSupport.stopAll();
    }

    /**
     * The environment is prepared before the activity exists, and the service is looked up only
     * after the activity's pending work has run.
     */
    private void start() throws Exception {
        TestSupport.boot(3000);
        activity = Robolectric.buildActivity(Audio462610.class).setup().get();
        TestSupport.settle();
        service = TestSupport.service(AudioService.class);
    }

    /**
     * Searches the whole window from the decor view, so any text view in the layout can be read by
     * id.
     */
    private String text(int id) {
        return TestSupport.text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Reads the index from the service's playlist, not from the screen, so it shows what the
     * service will actually play.
     */
    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    /**
     * Settling after the click lets the service react before the test asserts.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        TestSupport.settle();
    }

    /**
     * Calls the activity's handler directly with a fake item that carries only the menu id.
     */
    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        TestSupport.settle();
    }

    /**
     * The group id picks the action and the item id picks the list row, so context(16, 0) applies
     * group 16's action to row 0.
     */
    private void context(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        TestSupport.settle();
    }

    /**
     * Advances the main looper clock by ms milliseconds, running every task due in that window
     * such as track completion or scheduled errors.
     */
    private void play(int ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
        TestSupport.settle();
    }

    /**
     * Pause is visible only while Playing; Paused and Stopped both show play instead, so exactly
     * one of the two buttons is visible.
     */
    private void assertShows(AudioService.PlaybackState state, int index, String title) {
        assertEquals(state, service.getState());
        assertEquals(index, index());
        assertEquals(title, text(R.id.track_title));
        assertEquals(state == Playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(state == Playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingRowPlaysItWithTitleAndDuration() throws Exception {
        start();
        // 65000 ms is 65 seconds, which the total-time label formats as minutes and zero-padded
        // seconds, giving "1:05" below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 2 of the list is "Alarm Clock".
        list.getChildAt(2).performClick();
        TestSupport.settle();
        assertShows(Playing, 2, "Alarm Clock");
        assertEquals("1:05", text(R.id.time_total));
        // A fresh launch whose service connects after the list has loaded leaves the track playing.
        String start = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";
        // Makes binding for the START action fail, so the new activity gets no connection on its
        // own and the test can deliver one after the list has loaded.
        shadowOf(activity.getApplication()).declareActionUnbindable(start);
        activity = Robolectric.buildActivity(Audio462610.class).setup().get();
        TestSupport.settle();
        // The connection is a private field, so reflection reaches it and calls onServiceConnected
        // with the running service's binder.
        Field connection = Audio462610.class.getDeclaredField("audioConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(activity)).onServiceConnected(
                new ComponentName(activity, AudioService.class), service.onBind(new Intent(start)));
        TestSupport.settle();
        assertShows(Playing, 2, "Alarm Clock");
    }

    @Test
    public void playingKeepsNotificationThatReopensScreenWithoutAutoplay() throws Exception {
        start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        TestSupport.settle();
        // The foreground notification names the current track in its text extra.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Alarm Clock", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's pending intent reopens this activity and marks the launch with
        // fromNotification set to true.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio462610.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // Stopping leaves the foreground state and removes the notification.
        menu(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Relaunching from the saved notification intent must not start playback, so the state
        // stays Stopped.
        Robolectric.buildActivity(Audio462610.class, intent).setup();
        TestSupport.settle();
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void controlButtonsAndMenuStop() throws Exception {
        start();
        // At launch track 0, "Bell", is playing, so pausing leaves index 0 in place.
        click(R.id.pause);
        assertShows(Paused, 0, "Bell");
        int position = service.getPosition();
        // One second of looper time while paused must not move the position.
        play(1000);
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertShows(Playing, 0, "Bell");
        click(R.id.next);
        assertShows(Playing, 1, "Chime");
        click(R.id.prev);
        assertShows(Playing, 0, "Bell");
        menu(R.id.stop);
        // Stop keeps index 0 but replaces the title with the no-track text.
        assertShows(Stopped, 0, activity.getString(R.string.no_track));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        start();
        // Previous from the first track wraps to the last, index 5.
        click(R.id.prev);
        // 3100 ms is long enough for the track to end; with repeat off, the last track's end stops
        // playback.
        play(3100);
        assertShows(Stopped, 5, activity.getString(R.string.no_track));
        click(R.id.play);
        // With repeat all, the end of the last track wraps to index 0.
        menu(R.id.repeat_mode_all);
        play(3100);
        assertShows(Playing, 0, "Bell");
        // Replacing the shuffle order with a fixed one makes the next step predictable: in 5, 0,
        // 3, 4, 1, 2 the track after 0 is 3.
        menu(R.id.shuffle_mode_on);
        service.getPlaylist().shuffleOrder.clear();
        service.getPlaylist().shuffleOrder.addAll(Arrays.asList(5, 0, 3, 4, 1, 2));
        play(3100);
        assertShows(Playing, 3, "Notify");
        // Repeat single restarts index 3 at its end, so after 3500 ms the index is unchanged and
        // the position is back under one second.
        menu(R.id.repeat_mode_single);
        play(3500);
        assertShows(Playing, 3, "Notify");
        assertTrue(service.getPosition() < 1000);
        // A live stream that ends has dropped its connection, so playback stops.
        click(R.id.next);
        play(3100);
        assertShows(Stopped, 4, activity.getString(R.string.no_track));
    }

    @Test
    public void userDragSeeks() throws Exception {
        start();
        click(R.id.pause);
        int position = service.getPosition();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A change not made by the user is ignored, so the position stays where pausing left it.
        listener.onProgressChanged(bar, 2500, false);
        assertEquals(position, service.getPosition());
        // A user change seeks the service to 1500 ms, which the current-time label shows as whole
        // seconds, "0:01".
        listener.onProgressChanged(bar, 1500, true);
        TestSupport.settle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void failingSourceShowsError() throws Exception {
        start();
        // Setting this URL as a data source now throws IOException; previous from row 0 wraps to
        // row 5, "Tone", and fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/tone.wav"), new IOException());
        click(R.id.prev);
        assertEquals(Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_playing_track, "Tone"), text(R.id.track_title));
        // Every source now reports a media error 100 ms into playback, so previous from row 5
        // reaches row 4, "Radio Stream", which fails after play(100).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        click(R.id.prev);
        play(100);
        assertEquals(Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_playing_track, "Radio Stream"), text(R.id.track_title));
    }

    @Test
    public void contextPauseStopRestartActOnlyOnCurrentTrack() throws Exception {
        start();
        // Lets row 0 play for a second so a later return to position 0 can be seen.
        play(1000);
        // Row 1 is not the current track, so group 16 changes nothing; on row 0 it pauses.
        context(16, 1);
        assertEquals(Playing, service.getState());
        context(16, 0);
        assertEquals(Paused, service.getState());
        int position = service.getPosition();
        // Group 18 on row 0 returns the position to 0, but on row 1 it leaves the position alone.
        context(18, 1);
        assertEquals(position, service.getPosition());
        context(18, 0);
        assertEquals(0, service.getPosition());
        // Group 17 on row 0 stops playback; on row 1 the paused state remains.
        context(17, 1);
        assertEquals(Paused, service.getState());
        context(17, 0);
        assertEquals(Stopped, service.getState());
    }
}
