package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The last thing the playlist manager did with a playlist. The names are stored in preferences,
 * so renaming a constant breaks statuses already saved.
 */
public enum PlaylistSaveStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING
}
