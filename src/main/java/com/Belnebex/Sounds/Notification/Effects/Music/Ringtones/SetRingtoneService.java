/*
 * Reads an audio item, an asset folder and a sound type from an intent on the IntentService worker
 * thread. It copies the sound from an app asset, a cached file or a download into the matching
 * public folder, registers it in the MediaStore and makes it the default for that type.
 * onHandleIntent picks the folder and calls setSound, which uses open to choose the source, copy
 * to write the file, and getExtension and getMimeType to name and describe it. Any IOException or
 * RuntimeException on the way leaves the uri null, so receivers hear ERROR instead of
 * RINGTONE_SET.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an item's sound to the public ringtone, notification or alarm folder, registers it in
 * the MediaStore and makes it the default sound of that type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // When the type extra is missing, the sound is treated as a ringtone.
        AudioItem item = intent.getParcelableExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any other type is refused.
                directory = null;
                break;
        }
        Uri uri = null;
        try {
            // A null item, an unknown type or a live stream skips setSound and so ends in the
            // ERROR broadcast.
            if (directory != null && item != null && !item.type.isLiveStream()) {
                uri = setSound(item, folder, type, directory);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The broadcast carries no extras, so only its action tells success from failure;
        // LocalBroadcastManager delivers it only to receivers in this process.
        Intent result = new Intent(uri != null
                ? "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET"
                : "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Returns the MediaStore uri now set as the default sound, or null when it could not be set. */
    private Uri setSound(AudioItem item, String folder, int type, String directory) throws IOException {
        // An item that is neither an asset nor a URL has no source to copy, so it yields null.
        if (!item.isAsset() && !item.isUrl()) {
            return null;
        }
        String extension = getExtension(item);
        // A blank or null title becomes "sound", and the title is trimmed, so " Bell " with
        // extension "mp3" gives "Bell.mp3".
        String name = item.title != null ? item.title.trim() : "";
        if (name.length() == 0) {
            name = "sound";
        }
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder still does not exist, the
        // FileOutputStream in copy throws.
        dir.mkdirs();
        // Characters not allowed in file names, and control characters, become underscores, so "A:
        // B" becomes "A_ B". A file of the same name is overwritten.
        File file = new File(dir, name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"));
        copy(open(item, folder), file);
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Any row already pointing at this path is removed first, so setting the same file again
        // replaces its row instead of adding a second one.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri != null) {
            // The default changes only when the insert returned a row uri; a null insert returns
            // null and leads to ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }

    /** Opens an asset item's asset, or a URL item's cached copy when there is one, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is put in front of the asset name, so folder "tones" and uri
            // "bell.mp3" open "tones/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // No cache may be registered under "audio_cache.dat"; then the sound is always downloaded.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return download(item.uri);
    }

    private static InputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Only status 200 is accepted; any other status disconnects and throws, which
        // onHandleIntent turns into ERROR. The connect and read timeouts are 10 seconds each.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /** Copies in to file and closes in. A partly written file is deleted. */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }

    /**
     * The lower-case extension of the item's file name (an asset name, or a URL's path), without
     * the dot; "" when there is none. A cached copy keeps the extension of the URL it came from.
     */
    private static String getExtension(AudioItem item) {
        // For a URL only the path part counts, so a query string never ends up in the extension.
        String name = item.isUrl() ? Uri.parse(item.uri).getPath() : item.uri;
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "/a.b/tone" gives "" while
        // "/x/Tone.MP3" gives "mp3".
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String getMimeType(String extension) {
        switch (extension) {
            case "wav":
                return "audio/x-wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            default:
                return "audio/*";
        }
    }
}
