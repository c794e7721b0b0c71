/*
 * Loads a saved cache map as a CacheFileService. It takes FILENAME and MERGE_AND_DELETE from the
 * intent, reads the named file into a fresh AudioCacheMap sized by defaultCacheSize, registers the
 * map and broadcasts one outcome action. Both extras are echoed in the broadcast so the receiver
 * can tell which load finished. MERGE_AND_DELETE is only passed along here, never acted on.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache map and registers it under that name
 */

public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        // Passes 0 where AudioCacheSaver and AudioCacheUpdater pass their own notification ids.
        super("AudioCacheLoader", 0);
    }

    @Override
    void handle(Intent intent) {
        String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
        Bundle extras = new Bundle();
        extras.putString("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        extras.putBoolean("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", mergeAndDelete);
        String action;
        // A missing or empty name cannot be read, so ERROR goes out without touching storage.
        if (fileName == null || fileName.length() == 0) {
            action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
        } else {
            // With no delete listener, the files of entries evicted while reading are still
            // deleted, but nothing reports it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                readMap(fileName, map);
                // Checked after reading, so a load that was stopped midway is reported as
                // CANCELLED and its map is never registered.
                if (destroyed) {
                    action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    // Registered before LOADED goes out: the receiver takes the map from getCache.
                    AudioCacheService.registerCache(fileName, map);
                    action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                // A file that does not exist yet is reported apart from other read failures.
                action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                // An IOException that happens after the service is destroyed counts as a
                // cancellation, not an error.
                action = destroyed
                        ? "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED"
                        : "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }
        broadcast(action, extras);
    }
}
