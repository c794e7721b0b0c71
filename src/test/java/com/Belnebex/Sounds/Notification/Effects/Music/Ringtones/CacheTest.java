/*
 * Exercises the audio cache end to end against a local HTTP server. The tests cover downloading a
 * track, saving and reloading the cache file, cancelling, deleting, refusing bad responses and
 * merging an older cache file. start launches the main screen and points the list item at position
 * 5 to a server path, and context-menu groups pick each cache action. The server counts requests
 * and can hold back one path so that a cancel arrives while bytes are still coming. Static cache
 * state is reset before each test, and services are stopped after it.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Twenty thousand zero bytes, served as the body of every normal track.
     */
    private static final byte[] TONE = new byte[20000];
    private HttpServer server;
    private String base;
    private ActivityController<Audio462610> controller;
    private Audio462610 activity;
    private AudioCacheService cache;
    private AudioItem track;
    /**
     * stall and requests are touched by both the server threads and the test thread, which is why
     * one is volatile and the other atomic.
     */
    private volatile boolean stall = true;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The registry is static and outlives a test; a fresh process starts without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 asks for any free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow response keep running while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only /slow.wav stalls, and only while stall is still true.
            boolean slow = path.equals("/slow.wav") && stall;
            requests.incrementAndGet();
            // /page.wav is labelled text/html so the downloader can refuse it by type, and
            // /missing.wav answers 404.
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.wav") ? "text/html; charset=utf-8" : "audio/wav");
            // The slow response promises 10,000,000 bytes but sends at most 500 chunks of 1024
            // bytes plus TONE, so it ends short of the length it announced.
            ex.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, slow ? 10_000_000 : TONE.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The slow body ends after about 10 s at most, so a lost cancel fails instead of hanging.
                for (int i = 0; slow && stall && i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(TONE);
            } catch (Exception ignore) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        TestSupport.stopAll();
        server.stop(0);
    }

    private String start(String path) throws Exception {
        TestSupport.boot(3000);
        controller = Robolectric.buildActivity(Audio462610.class).setup();
        activity = controller.get();
        TestSupport.settle();
        cache = TestSupport.service(AudioCacheService.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Every test works on the item at position 5, whose uri is replaced with a path on the
        // local server.
        track = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(5);
        track.uri = base + path;
        return track.uri;
    }

    private void select(int group) {
        // The group id picks the action; the tests use group 11 to download and play, 12 to
        // download, 13 to cancel and 19 to delete.
        RoboMenuItem item = new RoboMenuItem(5);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void menu(int group) throws Exception {
        select(group);
        // settle waits for the work the menu action started.
        TestSupport.settle();
    }

    private CacheItem.CacheState state(String uri) {
        return cache.getItem(uri).state;
    }

    @Test
    public void downloadStoresFileStateAndCache() throws Exception {
        String uri = start("/tone.wav");
        menu(12);
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        assertTrue(cache.getItem(uri).downloaded);
        // A fresh map read back from the saved file shows the download reached disk, not just
        // memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(new FileInputStream(activity.getFileStreamPath("audio_cache.dat")));
        assertTrue(saved.hasFile(uri));
        // A second download of a stored track sends no new request and leaves the state READY;
        // afterwards the cache service has left the foreground.
        menu(12);
        assertEquals(CacheItem.CacheState.READY, state(uri));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void changeWhileSavingIsSavedLater() throws Exception {
        String uri = start("/tone.wav");
        menu(12);
        cache.saveCache("audio_cache.dat");
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The saver is run by hand from its recorded start intent, so the test decides when the
        // first save happens.
        TestSupport.service(AudioCacheSaver.class).onStartCommand(save, 0, 1000);
        // The saver writes the file; its SAVED reply waits on the main looper.
        TestSupport.idleWorkers();
        SystemClock.sleep(10);
        // This change comes after the first save was written, and the ONLY_IF_CHANGED save below
        // must still write it.
        cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
        Intent again = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE",
                null, activity, AudioCacheService.class);
        activity.startService(again.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", true));
        TestSupport.settle();
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(new FileInputStream(activity.getFileStreamPath("audio_cache.dat")));
        assertEquals(CacheItem.CacheState.STOPPED, saved.getState(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        String uri = start("/tone.wav");
        menu(11);
        AudioService audio = TestSupport.service(AudioService.class);
        assertEquals(uri, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String uri = start("/slow.wav");
        select(12);
        // Starts the download without settle, whose looper idling would wait for its end.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The downloader is run by hand from its recorded intent, so the test keeps control while
        // the body is still arriving.
        TestSupport.service(FileDownloader.class).onStartCommand(download, 0, 1000);
        File part = new File(cache.getFilePath(uri) + ".part");
        // Waits up to 1000 × 10 ms, about 10 s, for the partial file to hold data.
        for (int i = 0; i < 1000 && part.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(part.length() > 0);
        menu(13);
        assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
        // Cancelling must leave neither the final file nor the .part file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(part.exists());
        // With stall off, the next download of the same uri gets the full body at once and ends
        // DOWNLOADED.
        stall = false;
        menu(12);
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
    }

    @Test
    public void deleteRemovesFileAndFlag() throws Exception {
        String uri = start("/tone.wav");
        menu(12);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        menu(19);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
        // Deleting clears the downloaded flag and sets the state back to READY, not ERROR.
        assertEquals(CacheItem.CacheState.READY, state(uri));
    }

    @Test
    public void rejectedTypeAndMissingFileGiveError() throws Exception {
        String uri = start("/page.wav");
        menu(12);
        // The HTML content type is refused, which leaves ERROR and no file; the 404 path below
        // ends in ERROR too.
        assertEquals(CacheItem.CacheState.ERROR, state(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        track.uri = base + "/missing.wav";
        menu(12);
        assertEquals(CacheItem.CacheState.ERROR, state(track.uri));
    }

    @Test
    public void cacheLoadsAgainAfterRestart() throws Exception {
        String uri = start("/tone.wav");
        menu(12);
        // The screen and the services are torn down and the static registry is cleared, as a new
        // process would start, so the next start must read the cache file again.
        controller.pause().stop().destroy();
        TestSupport.stopAll();
        AudioCacheService.registerCache("audio_cache.dat", null);
        start("/other.wav");
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        assertTrue(cache.hasFile(uri));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        // Builds a cache file under the older name by hand, holding one downloaded entry.
        String key = base + "/old.wav";
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFileName(key, "old.wav");
        old.setItemFlag(key, true);
        old.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
        File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath("Audio462610_cache.dat");
        try (OutputStream out = new FileOutputStream(oldFile)) {
            old.writeTo(out);
        }
        start("/tone.wav");
        assertFalse(oldFile.exists());
        assertTrue(cache.hasFile(key));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").hasFile(key));
        // After the merge the old file is gone, and isNotFound reports it as missing.
        assertTrue(AudioCacheService.isNotFound(activity, "Audio462610_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        TestSupport.boot(3000);
        cache = TestSupport.service(AudioCacheService.class);
        // The service is switched to other.dat before the screen exists, and the download is
        // requested while that file is in use.
        cache.switchToFile("other.dat", false);
        String uri = base + "/tone.wav";
        cache.requestDownload(uri);
        activity = Robolectric.buildActivity(Audio462610.class).setup().get();
        // The screen starts the cache service as well as binding it, so a download outlives the
        // screen. Robolectric records a bind among the started services too, so a start adds a second.
        assertEquals(2, shadowOf(activity.getApplication()).getAllStartedServices().stream().filter(intent ->
                AudioCacheService.class.getName().equals(intent.getComponent().getClassName())
                        && "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START".equals(intent.getAction())).count());
        TestSupport.settle();
        // The screen's cache does not list the uri; only other.dat, read back from disk, records
        // it as downloaded.
        assertFalse(cache.hasItem(uri));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(new FileInputStream(activity.getFileStreamPath("other.dat")));
        assertTrue(saved.hasFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
    }

    @Test
    public void syncClearsFlagOfMissingFile() throws Exception {
        String uri = start("/tone.wav");
        menu(12);
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // Taking the activity through stop and start again must notice the deleted file and clear
        // its flag.
        controller.pause().stop().start().resume();
        TestSupport.settle();
        assertFalse(cache.getItem(uri).downloaded);
    }
}
