package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound in the app's assets, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum ItemType {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a value of the track types array: "asset", "url" or "stream". Anything else is
         * taken from the uri: an http(s) address is a URL, any other name an asset.
         */
        static ItemType fromName(String name, String uri) {
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            } else if ("url".equalsIgnoreCase(name)) {
                return URL;
            } else if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            }
            return uri != null && uri.matches("(?i)^https?://.*") ? URL : ASSET;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, ItemType.ASSET);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public ItemType type;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for no track; its uri is null.
     */
    static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * True for a remote file and for a live stream, whose uri is the address.
     */
    public boolean isUrl() {
        return type == ItemType.URL || type == ItemType.LIVE_STREAM;
    }

    /**
     * Only a remote file can be downloaded into the audio cache.
     */
    public boolean isDownloadable() {
        return type == ItemType.URL && uri != null && uri.length() > 0;
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String result = uri == null ? "" : uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when they are equal or their normalized uris match ignoring
     * case. A null is never the same as anything.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || (a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    ItemType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
