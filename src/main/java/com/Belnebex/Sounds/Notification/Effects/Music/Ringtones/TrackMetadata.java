package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info fetch found. The counters and bitrate come from a Shoutcast statistics page
 * and stay 0 for a sound whose own metadata was read.
 */
public class TrackMetadata {
    // Callers test for "no metadata" by identity against this instance.
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackMetadata(String songTitle) {
        this(0, 0, 0, 0, 0, 0, songTitle);
    }

    public TrackMetadata(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
