/*
 * Fetches the statistics page that sits beside a live stream and turns its comma-separated fields
 * into a TrackMetadata for the listener held by the base task. doInBackground builds the page URL
 * from the stream URL, reads the body with read, strips the tags, then parses six numbers and the
 * title. Every error path returns TrackMetadata.empty(), and so does cancellation after the read.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its Shoutcast server's /7.html page, on the same host and
 * port as the stream (port 80 when the stream URL has none). The page body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * and the song title may itself contain commas. Any failure gives TrackMetadata.empty().
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Setting url here lets the base class's onPostExecute report which stream the result
        // belongs to.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : 80;
            // The statistics URL is always plain http and keeps only the host and port. A stream
            // on port 8000 is queried at /7.html on port 8000, and a stream URL with no port is
            // queried on port 80.
            URL statsUrl = new URL("http", streamUrl.getHost(), port, "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            String page = read(connection.getInputStream());
            if (isCancelled()) {
                return TrackMetadata.empty();
            }
            // The limit of 7 keeps commas inside the title, so "5,1,9,100,4,128,A, B" gives the
            // title "A, B".
            String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
            if (fields.length < 7) {
                return TrackMetadata.empty();
            }
            int currentListeners = Integer.parseInt(fields[0].trim());
            int streamStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor takes its arguments in a different order from the page's fields, so
            // each value is passed by its name rather than by its index.
            return new TrackMetadata(streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, fields[6].trim());
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
