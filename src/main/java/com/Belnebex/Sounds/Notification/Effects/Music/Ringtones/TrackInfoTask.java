package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to the listener on the main thread.
 * The listener always gets a non-null result, TrackMetadata.empty() when nothing was found, and
 * is not called once the task is cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfo(String url, TrackMetadata metadata);
    }

    /** Points a retriever at the sound to read. */
    protected interface DataSource {
        void applyTo(MediaMetadataRetriever retriever);
    }

    private final Listener listener;

    // The url fetched for, set by subclasses in doInBackground; null for an asset.
    protected String url;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onTrackInfo(url, result != null ? result : TrackMetadata.empty());
    }

    /**
     * Reads the sound's own title. No title, or any failure of the retriever, gives
     * TrackMetadata.empty(). The retriever is always released.
     */
    protected static TrackMetadata readTitle(DataSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.applyTo(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null && title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
