package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets a track: streamed from where it lives.
 */
public enum PodcastPlayMode {
    STREAM
}
