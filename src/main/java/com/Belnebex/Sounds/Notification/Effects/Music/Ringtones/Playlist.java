package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with its current index, shuffle order and play modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSourceType { AUTOMATIC }

    /**
     * MANUAL is a press of next or prev, AUTOMATIC the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public int sortOrder;
    public String options;
    public String className;
    public String assetFolder;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
    public PlaylistBuilder.ExpanderState expanderState;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        description = other.description;
        category = other.category;
        sortOrder = other.sortOrder;
        options = other.options;
        className = other.className;
        assetFolder = other.assetFolder;
        items = new ArrayList<>(other.items);
        shuffleOrder = new ArrayList<>(other.shuffleOrder);
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        sourceType = other.sourceType;
        expanderState = other.expanderState;
        playerState = other.playerState;
        currentIndex = other.currentIndex;
    }

    /**
     * This app's lists come from its track arrays, so they can always be expanded again.
     */
    static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Creates the shared random source used for shuffling, once.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two lists are the same list when their ids match, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order of all the indexes.
     */
    public void reshuffle() {
        prepare();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback should stop: the end of
     * the last track with repeat off. Repeat one keeps the track on an automatic advance; repeat
     * all and a manual advance wrap around. Under SHUFFLE the order is shuffleOrder.
     */
    public int next(AdvanceType advanceType) {
        if (size() == 0) {
            return -1;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last, and returns its index.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist, from the track arrays when tracks are added. The playlist manager runs
     * it on its worker thread and may cancel it from the main thread.
     */
    public static class PlaylistBuilder {

        public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED, FROM_RESOURCES }

        public String id;
        public String name;
        public String title;
        public String description;
        public String category;
        public int sortOrder;
        public String options;
        public String className;
        public String assetFolder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
        /**
         * The state the built playlist records; when unset it records the builder's own state.
         */
        public ExpanderState expanderState;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one item per file, with the title, description and type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], arrayValue(titles, i), arrayValue(descriptions, i),
                        AudioItem.ItemType.fromName(arrayValue(types, i), files[i])));
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        private static String arrayValue(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.sortOrder = sortOrder;
            playlist.options = options;
            playlist.className = className;
            playlist.assetFolder = assetFolder;
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = sourceType;
            playlist.expanderState = expanderState != null ? expanderState : state;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved; set by load.
         */
        public long createdTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1 && !isCancelled()) {
                    buffer.write(chunk, 0, count);
                }
                text = buffer.toString(StandardCharsets.UTF_8.name());
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.sortOrder = json.optInt("sortOrder");
                result.options = json.optString("options", null);
                result.className = json.optString("className", null);
                result.assetFolder = json.optString("assetFolder", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.sourceType = PlaylistSourceType.valueOf(json.getString("sourceType"));
                if (json.has("expanderState")) {
                    result.expanderState = PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
                }
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                result.currentIndex = json.optInt("currentIndex", -1);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.ItemType.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    result.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    result.shuffleOrder.add(order.getInt(i));
                }
                createdTimeMillis = json.getLong("created");
                playlist = result;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, ex);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("created", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("sortOrder", playlist.sortOrder);
                json.put("options", playlist.options);
                json.put("className", playlist.className);
                json.put("assetFolder", playlist.assetFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("sourceType", playlist.sourceType.name());
                if (playlist.expanderState != null) {
                    json.put("expanderState", playlist.expanderState.name());
                }
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException | IOException ex) {
                state = LoaderState.FAILED;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }
    }
}
