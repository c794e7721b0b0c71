package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: reading and writing a cache
 * map in a private file, replying through LocalBroadcastManager, and, for the services started with
 * startForegroundService, the foreground notification.
 */

abstract class CacheFileService extends IntentService {

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * 0 for a service that is never started in the foreground.
     */
    private final int notificationId;

    /**
     * Set in onDestroy. The worker thread goes on with the intent in hand, so it checks this before
     * it commits anything.
     */
    volatile boolean destroyed;

    CacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    /**
     * Handles one intent on the worker thread.
     */
    abstract void handle(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                handle(intent);
            }
        } finally {
            if (notificationId != 0) {
                stopForeground(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered with startForeground, so this runs
        // for each intent, on the main thread, before the intent waits in the worker queue.
        if (notificationId != 0) {
            startForeground(notificationId, buildNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Reads the private file fileName into map. A missing file throws FileNotFoundException.
     */
    final void readMap(String fileName, AudioCacheMap map) throws IOException {
        checkName(fileName);
        FileInputStream in = openFileInput(fileName);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes map to a temporary private file and renames it to fileName, so a failed write leaves
     * the old file as it was. Returns false, with nothing replaced, when the service was destroyed
     * before the rename.
     */
    final boolean writeMap(String fileName, AudioCacheMap map) throws IOException {
        checkName(fileName);
        // One temporary name per service class: the saver and the updater may write the same
        // file at the same time, each on its own worker thread.
        String tempName = fileName + "." + getClass().getSimpleName() + ".tmp";
        File temp = getFileStreamPath(tempName);
        boolean committed = false;
        try {
            FileOutputStream out = openFileOutput(tempName, MODE_PRIVATE);
            try {
                map.writeTo(out);
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (destroyed) {
                return false;
            }
            if (!temp.renameTo(getFileStreamPath(fileName))) {
                throw new IOException("unable to rename " + temp + " to " + fileName);
            }
            committed = true;
            return true;
        } finally {
            if (!committed) {
                temp.delete();
            }
        }
    }

    /**
     * openFileInput and openFileOutput take only plain names; anything else fails as an I/O error.
     */
    private static void checkName(String fileName) throws IOException {
        if (fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0) {
            throw new IOException("invalid cache file name: " + fileName);
        }
    }

    /**
     * Sends action with extras and CATEGORY_DEFAULT to the receivers in this process.
     */
    final void broadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
