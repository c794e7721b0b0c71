/*
 * Each item operation takes the source URI as its key, and StatusListener receives that key with
 * the item's new CacheState.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService
 */

public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Called with the item's key, its source URI, and the state it has just moved to.
         */
        void onStatusChanged(String itemKey, CacheItem.CacheState state);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    String getFilePath(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemFlag(String fromUri, boolean downloaded);

    void setItemStatus(String fromUri, CacheItem.CacheState status);
}
