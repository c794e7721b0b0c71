/*
 * Each intent downloads one URL into a ".part" file next to the target path, which is renamed over
 * the target only after every byte has arrived. Progress and the final outcome (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR) go out as local broadcasts built by reply. Cancelling
 * relies on a static URI set that two threads share. onStartCommand adds to it on the main thread,
 * the worker checks it before and during the copy, and the queued cancel intent removes the URI
 * again once the worker reaches it.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, one after another on the worker thread, and reports each step
 * through LocalBroadcastManager
 */

public class FileDownloader extends IntentService {

    /**
     * A cancel intent needs only the FROM_URI extra. Every download for that URI which is running
     * or queued stops with a CANCELLED broadcast.
     */
    private static final String ACTION_CANCEL = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

    /**
     * Applies to both connecting and each read, so a stalled server ends the download with an
     * ERROR broadcast instead of blocking the worker.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * A PROGRESS broadcast goes out once 64 KiB more have arrived or 500 ms have passed since the
     * last one. The check runs only after a read. With 8192-byte reads on a fast link, every
     * eighth read (65536 bytes) reports.
     */
    private static final long PROGRESS_BYTES_STEP = 64 * 1024;
    private static final long PROGRESS_TIME_STEP_MS = 500;

    /**
     * URIs whose download is to stop. Static, so a download still running on the worker of a
     * destroyed instance sees cancels sent to a new one.
     */
    private static final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The name is given to the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, as soon as it arrives. In onHandleIntent it
        // would wait in the queue behind the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            if (fromUri != null) {
                // Being a set, repeated cancels for one URI leave a single entry.
                cancelledUris.add(fromUri);
            }
        }
        // The cancel is still queued to the worker: it arrives there after every download of the
        // URI that was running or queued before it, and lifts the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        // Without a URI, no reply could be matched to a request, so the intent is dropped without
        // any broadcast.
        if (fromUri == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By this point every earlier intent for the URI has been handled, so lifting the
            // cancel lets later requests for the same URI download normally.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        if (toPath == null || toPath.length() == 0) {
            // Even errors echo the request extras, so receivers can tell which request failed.
            broadcastError(intent, getString(R.string.download_error, "no destination"));
            return;
        }
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // A download that was queued before the cancel arrived is skipped here, and any leftover
        // part file is removed.
        if (cancelledUris.contains(fromUri)) {
            part.delete();
            broadcast("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        boolean overwrite = intent.getBooleanExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
        // Without OVERWRITE, an existing target counts as done and is reported DOWNLOADED without
        // any network access.
        if (!overwrite && target.exists()) {
            broadcast("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        broadcast("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it ends in the
            // catch below as an ERROR broadcast.
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // Any other scheme, such as file:, is reported as an error instead of being copied.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an HTTP URL: " + fromUri);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 is reported with its code, and no part file has been
            // created yet.
            if (code < 200 || code > 299) {
                broadcastError(intent, getString(R.string.download_error_http, code));
                return;
            }
            // "Text/HTML; charset=UTF-8" is compared as "text/html".
            String type = connection.getContentType();
            // When the server sends no content type, the unacceptable-type check is skipped.
            if (type != null) {
                int semicolon = type.indexOf(';');
                type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
                // Entries match only if they are lower case and carry no parameters, since type
                // has been reduced to that form.
                if (unacceptable != null && unacceptable.contains(type)) {
                    broadcastError(intent, getString(R.string.download_error_unacceptable_type, type));
                    return;
                }
            }
            // This is -1 when the length is unknown. Then the length check after the copy is
            // skipped, and progress carries -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            File parent = part.getParentFile();
            if (parent != null) {
                // The mkdirs result is ignored. If the directory is missing, FileOutputStream
                // throws FileNotFoundException and the download ends as an ERROR.
                parent.mkdirs();
            }
            long bytes = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long reportedBytes = 0;
                    long reportedTime = SystemClock.elapsedRealtime();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // The cancel is checked after a read returns but before writing, so the
                        // chunk in hand is dropped. A blocked read can delay the cancel by up to
                        // the read timeout.
                        if (cancelledUris.contains(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = SystemClock.elapsedRealtime();
                        if (bytes - reportedBytes >= PROGRESS_BYTES_STEP || now - reportedTime >= PROGRESS_TIME_STEP_MS) {
                            broadcastProgress(intent, bytes, total);
                            reportedBytes = bytes;
                            reportedTime = now;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // This also catches a cancel that arrived after the last read, before the file is
            // committed.
            if (cancelledUris.contains(fromUri)) {
                part.delete();
                broadcast("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // If total is 100000 and the stream ends early at 65536, this throws "received 65536
            // of 100000 bytes" and the part is deleted in finally.
            if (total >= 0 && bytes != total) {
                throw new IOException("received " + bytes + " of " + total + " bytes");
            }
            // The old target is removed first. If the rename below then fails, neither file
            // remains at toPath.
            if (target.exists() && !target.delete()) {
                throw new IOException("unable to replace " + toPath);
            }
            if (!part.renameTo(target)) {
                throw new IOException("unable to rename " + part + " to " + toPath);
            }
            broadcast("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Some IOExceptions carry no message; the class name is used instead, so the error
            // text is never "null".
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcastError(intent, getString(R.string.download_error, message));
        } finally {
            if (connection != null) {
                // Runs on every path that opened a connection, including early returns for a bad
                // status or type.
                connection.disconnect();
            }
            // Nothing but a finished download may stay behind; after the rename this is a no-op.
            part.delete();
        }
    }

    /**
     * The byte counts go out as long extras, and total stays -1 when the server sent no length.
     */
    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = reply("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Used for the state broadcasts that need nothing beyond the echoed request extras.
     */
    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
    }

    /**
     * A broadcast for action that echoes the request's URI, path, cache file name and autoplay
     * extras.
     */
    private static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                request.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",
                request.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME"));
        // A missing AUTOPLAY extra is echoed as false, so receivers always find the key.
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                request.getBooleanExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(
                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
        // The autoplay PendingIntent is copied only when the request carried one.
        if (autoplayIntent != null) {
            intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
