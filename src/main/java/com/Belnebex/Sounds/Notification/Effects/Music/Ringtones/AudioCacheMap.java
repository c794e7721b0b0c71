package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by item key (the track URI), kept in least recently used order. Every method locks
 * the map; listeners are called after the lock is released.
 */

public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String itemKey, String path, boolean success);
    }

    /**
     * Shared stand-in for "no map"; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String PACKAGE_NAME = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    // accessOrder = true: every get moves the entry to the end, so the eldest is the least used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * size is the most entries kept; at least one entry is always kept.
     */
    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.capacity = Math.max(1, size);
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * Returns a copy, so the caller cannot change the map behind its back.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public String getFilePath(String key) {
        String fileName = getItemFileName(key);
        return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
    }

    /**
     * Downloads go to the app's directory on external storage. There is no Context here, so the
     * path is built from the storage root and the package name.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + PACKAGE_NAME + "/files/audio").getAbsolutePath();
    }

    /**
     * SHA-1 of the URI in hex, plus the extension of its last path segment when it has a short
     * alphanumeric one, e.g. "http://host/a/chirp.mp3?x=1" gives "3f0c...9a.mp3".
     */
    public String makeFileName(String uri) {
        String s = uri != null ? uri : "";
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8))) {
                name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            name.append(Integer.toHexString(s.hashCode()));
        }
        String segment = Uri.parse(s).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String ext = segment.substring(dot + 1);
            if (ext.length() > 0 && ext.length() <= 8 && ext.matches("[A-Za-z0-9]+")) {
                name.append('.').append(ext.toLowerCase());
            }
        }
        return name.toString();
    }

    public void setItemFileName(String key, String fileName) {
        if (key == null) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).fileName = fileName != null ? fileName : "";
        }
        deleteFiles(evicted);
    }

    public void setItemSize(String key, int size) {
        if (key == null) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).size = size;
        }
        deleteFiles(evicted);
    }

    public void setItemFlag(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).downloaded = downloaded;
        }
        deleteFiles(evicted);
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        setItemStatus(key, state, null);
    }

    public void setItemStatusWithSize(String key, int size, CacheItem.CacheState state) {
        setItemStatus(key, state, size);
    }

    private void setItemStatus(String key, CacheItem.CacheState state, Integer size) {
        if (key == null || state == null) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            if (size != null) {
                item.size = size;
            }
            changed = item.state != state;
            item.state = state;
        }
        deleteFiles(evicted);
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Adds the entries of other that this map lacks. For a key in both, the other's entry replaces
     * this one only when it is downloaded and this one is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> source = other.snapshot();
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : source) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || (!mine.downloaded && e.getValue().downloaded)) {
                    put(e.getKey(), e.getValue(), evicted);
                }
            }
        }
        deleteFiles(evicted);
    }

    /**
     * Writes every entry, least recently used first, as a JSON array of objects.
     */
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : snapshot()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("key", e.getKey());
                o.put("downloaded", item.downloaded);
                o.put("state", item.state.name());
                o.put("fileName", item.fileName);
                o.put("size", item.size);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(UTF_8));
        out.flush();
    }

    /**
     * Adds the entries written by writeTo. The whole input is parsed before anything is added, so
     * a malformed file throws IOException and leaves the map as it was.
     */
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        List<Map.Entry<String, CacheItem>> read = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.downloaded = o.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.fileName = o.getString("fileName");
                item.size = o.getInt("size");
                read.add(new AbstractMap.SimpleEntry<>(o.getString("key"), item));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("malformed cache file", e);
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : read) {
                put(e.getKey(), e.getValue(), evicted);
            }
        }
        deleteFiles(evicted);
    }

    /**
     * Copies of all entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(e.getKey(), copy(e.getValue())));
        }
        return list;
    }

    // Callers hold the lock.
    private CacheItem obtain(String key, List<Map.Entry<String, CacheItem>> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item, evicted);
        }
        return item;
    }

    // Callers hold the lock. Stores item itself, not a copy. A new key first drops the least
    // recently used entries that would take the map over capacity.
    private void put(String key, CacheItem item, List<Map.Entry<String, CacheItem>> evicted) {
        if (!items.containsKey(key)) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() >= capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                evicted.add(new AbstractMap.SimpleEntry<>(eldest));
                it.remove();
            }
        }
        items.put(key, item);
    }

    /**
     * Deletes the downloaded files of dropped entries and reports each result.
     */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> e : evicted) {
            CacheItem item = e.getValue();
            if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
                String path = getCacheDirectory() + "/" + item.fileName;
                File file = new File(path);
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(e.getKey(), path, success);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.downloaded = item.downloaded;
        c.state = item.state != null ? item.state : CacheItem.CacheState.NONE;
        c.fileName = item.fileName != null ? item.fileName : "";
        c.size = item.size;
        return c;
    }
}
