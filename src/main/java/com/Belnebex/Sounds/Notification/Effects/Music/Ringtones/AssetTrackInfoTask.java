/*
 * Adapts TrackInfoTask to an AssetFileDescriptor: doInBackground wraps the descriptor in a
 * DataSource for readTitle and returns the TrackMetadata it produces.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title of a sound in the app's assets. The descriptor is closed afterwards. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        url = null;
        final AssetFileDescriptor afd = params[0];
        try {
            return readTitle(new DataSource() {
                @Override
                public void applyTo(MediaMetadataRetriever retriever) {
                    // An asset may sit inside a larger packed file, so the offset and length limit
                    // the retriever to this sound's bytes.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        } finally {
            // Runs whether readTitle returns or throws; a failed close is only printed, so it
            // never replaces the result.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
