/*
 * Reads a remote sound's embedded title by pointing a MediaMetadataRetriever at its URL through
 * readTitle, which releases the retriever and turns failures into an empty result.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title of a sound at an http(s) URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        final String source = params[0];
        url = source;
        return readTitle(new DataSource() {
            @Override
            public void applyTo(MediaMetadataRetriever retriever) {
                // No extra request headers are sent.
                retriever.setDataSource(source, new HashMap<String, String>());
            }
        });
    }
}
