/*
 * Keeps an in-memory map of audio download items for the active cache file and drives helper
 * services around it: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater records downloads that were tagged with another cache
 * file. Requests arrive as onStartCommand actions or through the bound API. Each helper reports
 * back with local broadcasts, which four inner receivers turn into item status changes and the
 * service's own AudioCache broadcasts. A static registry keyed by cache file name holds the maps,
 * and startSaver registers a map before handing the saver only its name. Downloads are tracked in
 * pendingDownloads and activeDownloads; when the count drops to zero, a dirty map is saved and
 * foreground mode ends.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Przechowuje cache dla pobierania plików dźwiękowych
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Used both for the lazily built notification and for the channel that onCreate creates on
     * Android O and later, so the two must stay equal or the notification would target a channel
     * that does not exist.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * SharedPreferences file that holds one boolean "not found" flag per cache file name, written
     * by markNotFound and read by isNotFound.
     */
    private static final String PREF_FILE = "AudioCacheService";
    /**
     * The flag key is this prefix plus the cache file name, so a file named "a.cache" uses the key
     * "notfound_a.cache".
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * One id serves both startForeground and the progress updates sent through
     * notificationManager.notify, so progress replaces the foreground notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The active map that the API delegates and the receivers work on. switchToFile and a
     * merge-and-drop load replace it, and onDestroy sets it to null, which is why the delegates
     * check for null.
     */
    AudioCacheMap cache;
    /**
     * Name of the cache file behind the active map; empty until switchToFile runs. download() tags
     * each request with it, the downloader receiver compares results against it, and SAVE_CACHE
     * and LOAD_CACHE fall back to it when no FILENAME is given.
     */
    String currentFileName = "";

    /**
     * Obtained in onCreate. It sends progress updates under NOTIFICATION_ID.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set for one update stay on the builder
     * until the next call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose downloads this service queued or saw start. It is null rather than empty: each
     * removal path sets it back to null when the last entry goes. download() returns early for a
     * URI in here, so the same URI is not queued twice while it is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Registered in onCreate and unregistered in onDestroy; the null check in onCreate keeps it
     * from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none. startSaver refuses a second save of the same
     * name while it is set, and the saver receiver only acts on results that match it.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when none. startLoader skips a name equal to it, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR branches of the loader receiver only act when the result
     * matches it.
     */
    private String loadingFileName;
    /**
     * A load waiting for a save to end. After a save is acknowledged, cancelled or fails, the
     * saver receiver starts a load of this name if it is non-empty and then clears it. startLoader
     * and a LOADED result also clear it when the names match.
     */
    private String pendingLoadFileName = "";

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millis of the last item status change, load or merge. It is compared with
     * lastSaveTime to decide whether the map is dirty.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when the matching save is acknowledged. A cancelled or failed
     * save leaves it unchanged, so the map stays dirty.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts. It is used as the save time in preference to the acknowledgement
     * time, so changes that happen during the save still count as unsaved.
     */
    private long saveStartTime;

    /**
     * Number of downloads holding the service in the foreground. Each decrement path clamps it at
     * zero, then saves a dirty map and calls stopForeground(true).
     */
    private int activeDownloads;

    /**
     * Created lazily on the first registerCache call. Because it is static, its maps outlive any
     * single service instance, and a map found here later is the same object that was registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When non-null, it is called after each STATUS_CHANGE broadcast with the same key and state.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Size passed to every AudioCacheMap that this service creates: in the constructor, in
     * onCreate and in switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        // Raised once for each download that download() queues. It is lowered only by the
        // receivers, when a tracked download completes, is cancelled or fails.
        activeDownloads += 1;
        // Each queued download repeats this call with the same id. That only replaces the visible
        // notification, whose builder was just given empty content text.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCache(name, null)
     * unregisters a file. Registering a map under a name that is already used replaces the
     * previous map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns false for an empty name without reading preferences. Otherwise it returns the flag
     * that markNotFound wrote, and false when no flag was ever written.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean(KEY_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the flag to true for a non-empty name. apply() commits in memory at once and writes to
     * disk in the background, so isNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean(KEY_NOTFOUND_PREFIX + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
     * map is registered before the saver starts, so the name passed in the FILENAME extra resolves
     * to this exact map through getCache. On Android O and later, a service started through
     * startForegroundService must call startForeground shortly after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null when the name is empty, nothing was ever registered, or the name has no map.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Saves under currentFileName. If that name is still empty, startSaver drops the request and
     * the map stays dirty.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Example: a change at 1000 after a save that started at 900 makes the map dirty. Once a save
     * that started at 1200 is acknowledged, the map is clean until a change stamped after 1200
     * arrives.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Content title, icon and ongoing flag are set only here. Callers change only the content text
     * and progress before each build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The ArraySet is created on first use. Adding a URI that is already present changes nothing,
     * so download() and the DOWNLOADING broadcast can both add the same URI.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the active map under the given name, which may differ from currentFileName. startSaver
     * also registers the active map under that name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The item setters below forward to the active map and do nothing once onDestroy has cleared
     * it.
     */
    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    public final void setItemStatusWithSize(String fromUri, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatusWithSize(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    /**
     * Tells listeners that fromUri now lives at toPath. It is sent by the downloader receiver and
     * by the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under fileName the active one. If no map is registered, a new empty
     * map is created and registered, and a load of that file is started; the old contents are not
     * merged in that case, whatever mergePrevious says. When a map is registered and mergePrevious
     * is set, the entries of the previous active map are merged into it. Listeners are set again
     * each time, because a registered map may have come from registerCache or had its listeners
     * cleared in onDestroy.
     */
    final void switchToFile(String fileName, boolean mergePrevious) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusChangeListener;
            registerCache(fileName, cache);
            // When a load of this name is already running, startLoader skips it, so switching back
            // and forth does not start duplicate loads.
            startLoader(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;
            if (mergePrevious) {
                if (cache != null) {
                    if (cacheMap != cache) {
                        cacheMap.mergeFrom(cache);
                    }
                }
            }
            cache = cacheMap;
        }
        // Updated in both branches, so later downloads are tagged with the new file name and
        // saveIfChanged writes to it.
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, already cached with an existing file, or newly
     * queued. It returns false when there is no active map, the URI is null or empty, or the
     * network is unavailable. Only the queued case starts foreground mode, so only that case later
     * decrements activeDownloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The shortcut needs both a cache record and a file on disk. If the record exists but
            // the file is gone, the code falls through and downloads the file again.
            if (!overwrite && cache.hasFile(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Foreground mode starts before the item is marked QUEUED. The status change sends
                // STATUS_CHANGE and makes the map dirty.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cache.getCacheDirectory());
                // The cache directory is created before the downloader writes into it; mkdirs also
                // returns false when the directory already exists.
                cacheDir.mkdirs();
                String fileName = cache.makeFileName(fromUri);
                // The file name is stored before getFilePath is read for TO_PATH, so the path sent
                // to the downloader is computed after this name is in place.
                cache.setItemFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",
                        cache.getFilePath(fromUri));
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was active when it was queued. The
                // downloader receiver compares this tag with currentFileName to decide whether the
                // result belongs to the active map.
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the existing-file shortcut above is skipped.
                intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra(
                        "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Marked pending right after the start request. A second download() call for the
                // same URI then returns true without queueing again.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getCacheDirectory();
        }
        return path;
    }

    /**
     * Ignores an empty name and a name that is already loading. loadingFileName is set before the
     * loader starts, and the loader receiver clears it on a matching result.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Sent on a successful deletion, from the map's delete listener or from delete().
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setItemFlag(fromUri, downloaded);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used for saver and loader
     * errors and for downloader errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that carries a message and the key or file it concerns. It is used when a file cannot
     * be deleted.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or the URI is null, so callers need no null checks.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String itemKey, CacheItem.CacheState state) {
            // Each status change stamps lastChangeTime, which makes the map dirty for the next
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers get a string such as "DOWNLOADED".
            intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", state.name());
            intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", itemKey);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(itemKey, state);
            }
        }
    };

    /**
     * Attached to every map this service creates or adopts. It turns the map's deletion results
     * into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String itemKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(itemKey, path);
            } else {
                broadcastErrorMessage(itemKey,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run before this body, so deleteListener is already set. The status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Handles the saver's results. Results are acted on only when they name the save in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only the save started last is acknowledged, and results for any other name are
                // ignored. lastSaveTime is the time the save started, so status changes made
                // while it was running keep the map dirty for the next save.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;

                    Intent reply = new Intent();
                    reply.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(reply);
                    // Clearing the name allows another save of the same file.
                    savingFileName = "";
                    // A load queued behind the save starts as soon as the save ends, whether it
                    // succeeded, was cancelled or failed.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. MERGE_AND_DELETE marks a load whose file is folded into the
     * active map and then removed, while a plain load activates the file when it is current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDrop = intent.getBooleanExtra(
                            "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDrop) {
                        // Merge-and-drop applies only to a file other than the current one.
                        // Example: current "main", loaded "old". The map registered as "old" takes
                        // in the entries of the active map, becomes the active map, and is
                        // registered under "main"; then "old" is deleted, flagged not found and
                        // unregistered.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCache(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusChangeListener;
                                    // Skipped when the registered map is already active or there
                                    // is no active map, so a map is not merged into itself.
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    // Registered under the current name, so
                                    // getCache(currentFileName) and later saves find the merged
                                    // map.
                                    registerCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored. The not-found flag and the
                                    // unregistering below happen whether or not the file could be
                                    // removed.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                        }
                                    });
                                    task.execute(new String[]{path});
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Marks the merged map dirty, so the next save writes it under the
                                // current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else {
                        // A plain load is acted on only when it names the current file; loads for
                        // other names are ignored and leave loadingFileName set. switchToFile with
                        // true adopts the registered map for that name and merges the previous
                        // active map into it.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                // Only a cancellation of the load in flight is reported and clears
                // loadingFileName.
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                // For a merge-and-drop load, a missing file is only flagged in preferences and no
                // error is broadcast. For a normal load, an error is broadcast only when the name
                // matches the load in flight.
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDrop = intent.getBooleanExtra(
                        "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDrop) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                // Errors from merge-and-drop loads are dropped without a broadcast. Normal load
                // errors are reported only for the load in flight.
                String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDrop = intent.getBooleanExtra(
                        "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDrop) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the downloader's results. Each branch acts when the download was tagged with the
     * current file or when the active map already has an item for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or another cache file was active when the download was
            // queued.
            boolean current = (fileName != null) && fileName.equals(currentFileName);
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (current || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adds the URI again in case this instance did not queue it. The set ignores
                    // duplicates.
                    addPendingDownload(fromUri);
                    Intent reply = new Intent();
                    reply.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    reply.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(reply);
                }
            }
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The flag is set before the status, so listeners reacting to the
                        // DOWNLOADED status change already see the flag.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // completes normally.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before the URI is removed. Only current-file downloads or URIs
                        // this instance tracks decrement the counter. Example: with
                        // activeDownloads at 2, the first result brings it to 1 and the service
                        // stays in the foreground; the second brings it to 0, saves a dirty map,
                        // and removes the notification.
                        boolean found = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (found) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Not exclusive with the branch above. A download tagged with another file
                    // updates the active map's item when it has one and is also handed to the
                    // updater for its own file. When the active map has no item, this branch alone
                    // runs and the pending and counter bookkeeping is left to the updater
                    // receiver.
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT. The three puts below then set the
                                // cache name, key and path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The display name is the part after the last '/', or after the last '\\'
                        // if there is no '/'. For example, "/files/audio/ring.mp3" gives
                        // "ring.mp3". A path without either separator is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            int sepIndex = toPath.lastIndexOf('/');
                            if (sepIndex < 0) {
                                sepIndex = toPath.lastIndexOf('\\');
                            }
                            filename = sepIndex < 0 ? toPath : toPath.substring(sepIndex + 1);
                        }
                        // Both counts are narrowed to int. A missing TOTAL_BYTES reads as 0, and
                        // setProgress(0, 0, false) shows no bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false).build();
                        // Posted under NOTIFICATION_ID, so it replaces the foreground notification
                        // instead of stacking a new one.
                        notificationManager.notify(NOTIFICATION_ID, notification);

                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        // The item is marked cancelled even when this instance was not tracking
                        // the download. The counter is touched only when found.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean found = current || isPending(fromUri);
                        if (found) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        // The item gets the ERROR status before any error broadcast, so
                        // STATUS_CHANGE goes out first.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        // A non-empty error message is sent in the ERROR_MESSAGE extra. Otherwise
                        // the generic error broadcast goes out with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent reply = new Intent();
                            reply.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(reply);
                        } else {
                            broadcastError();
                        }
                        // As with completion, only tracked or current downloads decrement the
                        // counter. At zero, a dirty map is saved and the foreground notification
                        // is removed.
                        boolean found = current || isPending(fromUri);
                        if (found) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that were tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    // Autoplay here depends on the extras the updater sends back in its SAVED
                    // broadcast.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Bookkeeping runs only when the key is still pending, that is, when the
                    // downloader receiver did not already clear it because the active map lacked
                    // the item. DOWNLOADED is broadcast in both branches.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases the pending entry and the
                    // counter, and no broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain download: an existing file is reused and there is no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once the active map has a file record and the network is available, even when
     * the path is empty or the deletion later fails. The network check also applies here, even
     * though the file is local. A file that is already gone resets the item at once, with no
     * DELETED broadcast.
     */
    public final boolean delete(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.hasFile(fromUri)) {
                    String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean deleted) {
                                    if (deleted) {
                                        cache.setItemFlag(fromUri, false);
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(new String[]{path});
                        } else {
                            cache.setItemFlag(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no active map it returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * The lookups below return false or "" when there is no active map.
     */
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean hasFile(String fromUri) {
        if (cache != null) {
            return cache.hasFile(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cache != null) {
            return cache.getItemFileName(fromUri);
        }
        return "";
    }

    /**
     * Sent when a load has been applied, with the cache file name in FILENAME.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; FILENAME says which file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new LocalBinder, so clients call the AudioCacheApi
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance with lights and
        // vibration off keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor normally has already created a map. A null map or the EMPTY map is
        // replaced, so a real map gets the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here, not in the constructor, because status changes send broadcasts and
        // broadcastManager is only set above.
        cache.statusListener = statusChangeListener;

        // Register broadcast receivers that will process broadcasts from file download service
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register broadcast receivers that will process broadcasts from file saver service
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registration, so no save result is expected from before this
                // instance.
                savingFileName = "";
            }
        }

        // Register broadcast receivers that will process broadcasts from file loader service
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise resets the load in flight when the loader receiver is registered.
                loadingFileName = "";
            }
        }

        // Register broadcast receivers that will process broadcasts from audio cache updater service
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregister all registered local broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save if the map is dirty. The saver runs as its own service and finds the
        // map through the static registry.
        saveIfChanged();
        if (cache != null) {
            // The map can stay in the static registry after this instance dies. Detaching the
            // listeners stops it from calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent contains an action, appropriately handle the action and proceed
        // with the AudioCacheService operations.
        final String action = intent.getAction();
        // START only keeps the service running. The action string is read without a null check, so
        // every start intent needs an action.
        if (action.equals("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // nothing to do besides keeping the service running
        } else if (action.equals("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a clean map is not saved; without it the save always
            // starts.
            if (!onlyIfChanged || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Same fallback as for saving. startLoader then ignores empty names and names that are
            // already loading.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome from the broadcasts.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates; removing the task does not stop downloads or save.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

}
