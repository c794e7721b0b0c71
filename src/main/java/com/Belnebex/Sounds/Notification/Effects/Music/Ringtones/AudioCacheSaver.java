/*
 * Saves a registered cache map. It looks the map up by the FILENAME extra, writes it through
 * writeMap and broadcasts SAVED, CANCELLED or ERROR with the name echoed back.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the private file of that name
 */

public class AudioCacheSaver extends CacheFileService {

    /**
     * Differs from AudioCacheUpdater's id.
     */
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    void handle(Intent intent) {
        String fileName = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        Bundle extras = new Bundle();
        extras.putString("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        // AudioCacheService.startSaver registers the map before starting this service.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action;
        // With no map registered under the name there is nothing to write, so this is reported as
        // ERROR.
        if (map == null) {
            action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                // When writeMap returns false the result is CANCELLED, which stays separate from
                // an IOException, reported as ERROR.
                action = writeMap(fileName, map)
                        ? "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED"
                        : "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
            } catch (IOException e) {
                action = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
            }
        }
        broadcast(action, extras);
    }
}
