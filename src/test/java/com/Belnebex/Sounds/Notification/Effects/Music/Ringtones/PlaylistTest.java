/*
 * Tests for Audio462610_PlaylistManager, driven by intents started against it as a service, and
 * for Playlist's next and previous stepping. A local broadcast receiver turns each broadcast from
 * the manager into a short string, so each send() returns the ordered outcomes of one request.
 * Expanding from resource arrays, saving, loading, failures and cancellation are checked through
 * these events, the stored save status, the manager's current playlist and the file in app
 * storage.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Action intents are built as PM + "action." + name and broadcasts arrive as PM + "broadcast."
     * + name.
     */
    static final String PM = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.";
    /**
     * Prefix for every extra key the manager reads, such as FILENAME and STATUS.
     */
    static final String EXTRA = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    static final String FILE = "Audio462610_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen() and cleared at the start of each send().
     */
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        TestSupport.boot(3000);
        events = listen(app);
    }

    /**
     * Records the manager's broadcasts as "ACTION STATUS", with the saved status for PLAYLIST_LOADED.
     */
    static List<String> listen(final Application app) throws Exception {
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; anything else from the manager is not
        // heard.
        for (String b : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix plus "broadcast.", which is 10 characters, leaving the bare
                // name such as PLAYLIST_SAVED.
                String name = intent.getAction().substring(PM.length() + 10);
                // PLAYLIST_LOADED takes its status from the stored save status rather than from an
                // extra; the others use the STATUS extra, which may be absent.
                String status = name.equals("PLAYLIST_LOADED")
                        ? Audio462610_PlaylistManager.readStatus(app).name() : intent.getStringExtra(EXTRA + "STATUS");
                // A name with no status is recorded alone, as in "PLAYLIST_EXPANDED".
                events.add(name + (status != null ? " " + status : ""));
            }
        }, filter);
        return events;
    }

    @After
    public void tearDown() {
        TestSupport.stopAll();
    }

    /**
     * Sends one request with the given file and maximum age plus the four resource arrays used for
     * expansion, asks for a save after expanding, and returns the events recorded while settling.
     */
    private List<String> send(String action, String filename, long maxAge) throws Exception {
        events.clear();
        Intent intent = new Intent(PM + "action." + action, null, app, Audio462610_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio462610_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio462610_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio462610_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio462610_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
        TestSupport.settle();
        return events;
    }

    private static Playlist emptyList() {
        // A built playlist with no tracks added.
        return new Playlist.PlaylistBuilder("Audio462610/playlist_0", "list").build();
    }

    @Test
    public void expandSavesAndLoadsFreshOrStale() throws Exception {
        Playlist empty = emptyList();
        // The manager and the service start from the same empty list so the test can check that
        // expansion replaces both.
        Audio462610_PlaylistManager.setCurrentPlaylist(empty);
        AudioService audioService = TestSupport.service(AudioService.class);
        audioService.setPlaylist(empty);

        // Expanding with save-after-expanding set broadcasts EXPANDED and then SAVED, and records
        // SAVED as the stored status.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send("EXPAND", FILE, 0));
        assertEquals(PlaylistSaveStatus.SAVED, Audio462610_PlaylistManager.readStatus(app));
        Playlist expanded = Audio462610_PlaylistManager.getCurrentPlaylist();
        // The six rows come from the resource arrays, and the new list is the same instance the
        // service now holds.
        assertEquals(6, expanded.size());
        assertEquals("Chime", expanded.getItem(1).title);
        assertSame(expanded, audioService.getPlaylist());

        // Clearing the current playlist forces the next load to come from the saved file; 86400000
        // ms is one day.
        Audio462610_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH"), send("LOAD", FILE, 86400000L));
        assertEquals("Chime", Audio462610_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Setting "created" to 1 makes the saved file older than the one-day limit, so the same
        // load now reports STALE.
        Files.write(file.toPath(), json.put("created", 1L).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send("LOAD", FILE, 86400000L));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // Loading before any file exists reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send("LOAD", FILE, 0));
        // Text that is not JSON makes the load fail with ERROR_LOADING.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("garbage".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send("LOAD", FILE, 0));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send("EXPAND", FILE, 0));

        Audio462610_PlaylistManager.setCurrentPlaylist(emptyList());
        // An empty file name fails the save, and ERROR_SAVING is also written as the stored
        // status.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send("SAVE", "", 0));
        assertEquals(PlaylistSaveStatus.ERROR_SAVING, Audio462610_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelDropsQueuedWork() throws Exception {
        Playlist empty = emptyList();
        Audio462610_PlaylistManager.setCurrentPlaylist(empty);
        // The cancel request alone is enough to affect the next two requests.
        send("CANCEL", null, 0);
        // The cancelled expansion neither replaces the playlist nor writes the file, and the
        // following load is cancelled as well.
        assertEquals("ERROR CANCELLED_EXPANDING", send("EXPAND", FILE, 0).get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertSame(empty, Audio462610_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), send("LOAD", FILE, 0));
    }

    @Test
    public void nextAndPreviousFollowModes() {
        Playlist list = new Playlist.PlaylistBuilder("id", "n")
                .addTracks(new String[]{"a", "b", "c"}, null, null, null).build();
        Playlist.AdvanceType auto = Playlist.AdvanceType.AUTOMATIC;
        Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL;

        // From the last of three tracks, an automatic step with repeat off returns -1, while a
        // manual step wraps to 0 and moves the current index there.
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(auto));
        assertEquals(0, list.next(manual));
        // Previous from 0 wraps back to the last track, 2.
        assertEquals(2, list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, an automatic step from 2 wraps to 0.
        assertEquals(0, list.next(auto));

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one keeps an automatic step on the same track, but a manual step still advances
        // from 0 to 1.
        assertEquals(0, list.next(auto));
        assertEquals(1, list.next(manual));

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle order 2, 0, 1 and the current index 1, the current track is last in the
        // order, so automatic gives -1 and manual wraps to the first entry, 2.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(-1, list.next(auto));
        assertEquals(2, list.next(manual));
        // Steps follow the order: after 2 comes 0, previous from 0 is 2, and previous from 2 wraps
        // to the last entry, 1.
        assertEquals(0, list.next(auto));
        assertEquals(2, list.previous());
        assertEquals(1, list.previous());
    }
}
