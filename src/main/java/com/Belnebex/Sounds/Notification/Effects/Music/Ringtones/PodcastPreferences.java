/*
 * Reads the saved play mode from the app's private preferences file, and falls back to STREAM when
 * no value is stored.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {

    private static final String PREFS_NAME = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences";
    private static final String PREF_PLAY_MODE = "PLAY_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored play mode, STREAM when none is stored.
     */
    static PodcastPlayMode getPlayMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored name that matches no PodcastPlayMode constant makes valueOf throw
        // IllegalArgumentException.
        return PodcastPlayMode.valueOf(prefs.getString(PREF_PLAY_MODE, PodcastPlayMode.STREAM.name()));
    }
}
