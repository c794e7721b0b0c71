package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the state of a track and the file it was downloaded to
 */

public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Set once the file is on disk; cleared when it is deleted or found missing.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Name of the file inside the cache directory, "" while none was assigned.
     */
    public String fileName = "";
    public int size;

    /**
     * A new item each call, so callers may change it without touching a shared instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
