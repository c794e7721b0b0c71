package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in the cache file it was requested for, when that file is no longer
 * the one AudioCacheService has open
 */

public class AudioCacheUpdater extends CacheFileService {

    private static final int NOTIFICATION_ID = 0x5a7e0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    void handle(Intent intent) {
        if (!"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        // The reply carries everything the request did (AUTOPLAY, AUTOPLAY_INTENT...), so the
        // receiver can start playback.
        Bundle extras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        extras.putString("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
        extras.putString("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
        String action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        readMap(fileName, map);
                    } catch (FileNotFoundException e) {
                        // No file yet: start from the empty map.
                    }
                    AudioCacheService.registerCache(fileName, map);
                }
                map.setItemFileName(key, path.substring(path.lastIndexOf('/') + 1));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                action = writeMap(fileName, map)
                        ? "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED"
                        : "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
            } catch (IOException e) {
                // A file that cannot be read is left alone rather than overwritten.
            }
        }
        broadcast(action, extras);
    }
}
