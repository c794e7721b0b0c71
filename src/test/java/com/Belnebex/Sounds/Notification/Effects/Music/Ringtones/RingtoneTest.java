/*
 * Tests for setting a track as the ringtone, notification or alarm sound from the player screen's
 * context menu. A fake provider registered under the "media" authority keeps inserted rows so the
 * chosen sound can be read back, and a local receiver collects the RINGTONE_SET and ERROR
 * broadcasts from SetRingtoneService in order. The tests check the file copied into public
 * external storage, the system default uri, the write-settings and storage permission prompts, the
 * toasts for refused requests, and downloading a URL track from a local HTTP server.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The host's MediaStore: rows keyed by uri, files opened from their DATA path. */
    public static class FakeMedia extends ContentProvider {
        /**
         * Each inserted row's values, keyed by the uri returned from insert.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are numbered by the total count across all base uris, so the first insert
            // returns base/1 and the next base/2.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues v = rows.get(uri);
            // Reports the MIME type stored with the row, or null for a uri never inserted.
            return v != null ? v.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves a row's content by opening the file named in its DATA column read-only.
            return ParcelFileDescriptor.open(new File(rows.get(uri).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Prefix of SetRingtoneService's broadcast actions, RINGTONE_SET and ERROR.
     */
    private static final String SERVICE = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, so results.get(0) is the outcome of the first request.
     */
    private final List<Intent> results = new ArrayList<>();
    private Audio462610 activity;
    /**
     * Created by only one test; tearDown stops it only when it was started.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.boot(3000);
        // External storage starts out mounted; one test unmounts it for a single request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers FakeMedia under the "media" authority so MediaStore uris resolve to it.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        TestSupport.stopAll();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(Audio462610.class).setup().get();
        TestSupport.settle();
    }

    /**
     * Does not settle, so a test can inspect a dialog, toast or permission request before any
     * queued work runs.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Reads the whole stream and closes it, even when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, which decides whether the
        // settings screen must be opened first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsEachSoundTypeAsSystemDefault() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] files = {"bell.wav", "chime.wav", "alarm.wav"};
        String[] names = {"Bell.wav", "Chime.wav", "Alarm Clock.wav"};
        // Group g chooses the sound type, in the order ringtone, notification, alarm, and row g -
        // 1 picks Bell, Chime and Alarm Clock in turn.
        for (int g = 1; g <= 3; g++) {
            select(g, g - 1);
            TestSupport.settle();
            Intent set = results.get(g - 1);
            assertEquals(SERVICE + "RINGTONE_SET", set.getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[g - 1]);
            // The copy is named after the track title plus ".wav" and must match the asset byte
            // for byte, and so must the content behind the new default uri.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[g - 1]), names[g - 1]);
            assertArrayEquals(read(app.getAssets().open(files[g - 1])), Files.readAllBytes(file.toPath()));
            assertArrayEquals(Files.readAllBytes(file.toPath()), read(app.getContentResolver().openInputStream(uri)));
        }
    }

    @Test
    public void permissionStepsLeadToTheSoundOrDropIt() throws Exception {
        // With WRITE_SETTINGS refused, choosing a sound first shows a dialog whose positive button
        // opens the system write-settings screen under request code 50.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        ShadowActivity shadow = shadowOf(activity);
        select(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Once settings allow writing, the returned result leads on to the storage permission
        // request, whose code 2 matches the chosen group.
        activity.onActivityResult(50, 0, null);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.settle();
        assertEquals(SERVICE + "RINGTONE_SET", results.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Writing settings is already allowed, so the alarm choice goes straight to the storage
        // request with code 3.
        select(3, 2);
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        // Denying storage drops the request: no alarm default is set and no second broadcast
        // arrives.
        activity.onRequestPermissionsResult(3, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, results.size());
    }

    @Test
    public void refusesLiveStreamMissingStorageAndPhonelessRingtone() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        // Row 4 is a live stream, so it is refused with a toast naming the notification sound.
        select(2, 4);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Without mounted external storage the alarm request is refused with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device with no phone cannot set a ringtone, and none of the three refusals starts a
        // service.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void urlTrackIsDownloadedOrReportsError() throws Exception {
        byte[] tone = read(app.getAssets().open("notify.wav"));
        // A one-element array lets the server handler see the status the test changes later.
        int[] status = {200};
        // Port 0 asks the system for any free port, read back below to build the track URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer that the response has no body, as used for the 500
            // case.
            exchange.sendResponseHeaders(status[0], status[0] == 200 ? tone.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status[0] == 200) {
                    out.write(tone);
                }
            }
        });
        server.start();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(5)).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/tone.wav";
        select(2, 5);
        TestSupport.settle();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Tone.wav");
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertEquals(SERVICE + "RINGTONE_SET", results.get(0).getAction());
        assertArrayEquals(tone, read(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));

        // A 500 reply makes the download fail, so the service broadcasts ERROR and the alarm
        // default stays unset.
        status[0] = 500;
        select(3, 5);
        TestSupport.settle();
        assertEquals(SERVICE + "ERROR", results.get(1).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
