/*
 * Keeps the audio cache's entries per uri (file path, state, progress, pinned flag) in an
 * access-ordered map capped at maxSize, and converts it to and from JSON for AudioCacheSaver and
 * AudioCacheLoader. Every setter creates its entry on demand through item, which trims the map.
 * Trimming removes unpinned entries in least-recently-used order and deletes their files. State
 * changes reach statusListener outside the map's lock.
 */
package com.garvevik.whistle;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the sound's uri). Past its size the least recently used
 * entry that is not pinned is dropped, and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Its size is 0, so any unpinned entry added here is dropped again at once.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * The true flag selects access order: every get, or put of an existing key, moves that key to
     * the end. Iteration therefore runs from least to most recently used, which trim relies on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "com.garvevik.whistle/audio_cache").getPath();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Whether key's file is kept in the cache.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An unpinned entry, or one with no path, counts as not cached.
        return (item != null) && item.pinned && (item.filePath.length() > 0);
    }

    /**
     * key's file path; "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? "" : item.filePath;
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * A new file path in the cache directory for key, with the extension of its uri.
     */
    public String newFileName(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = ((dot >= 0) && (last.length() - dot <= 5)) ? last.substring(dot) : ".dat";
        return new File(directory, Integer.toHexString(key.hashCode()) + "-"
                + Long.toHexString(System.currentTimeMillis()) + extension).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // Only the store is locked. The listener is read once into a local and called after the
        // lock is released, so it never runs while holding the map.
        synchronized (this) {
            item(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * key's entry, or the empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    /**
     * The key whose file is path; "" when there is none.
     */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        // These are two separately locked steps. Progress is stored first, so when the status
        // listener hears the new state the new progress is already in the map.
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setPersistent(String key, boolean persistent) {
        item(key).pinned = persistent;
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies other's entries under other's lock, then adds them under this map's lock, so the
        // two locks are never held together. The CacheItem objects are shared, not copied, and
        // keys already here keep this map's entry.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // A new entry can push the map past its size, so the map is trimmed at once.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used unpinned entries while the map is over its size, deleting
     * their files and telling the delete listener.
     */
    private void trim() {
        while (true) {
            String key = null;
            String path = "";
            synchronized (this) {
                if (items.size() <= maxSize) {
                    return;
                }
                // Example: with maxSize 2 and A (pinned), B, C in that access order, B is the
                // first unpinned entry and is removed; the next pass finds size 2 and returns.
                for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, CacheItem> entry = it.next();
                    if (!entry.getValue().pinned) {
                        key = entry.getKey();
                        path = entry.getValue().filePath;
                        it.remove();
                        break;
                    }
                }
            }
            if (key == null) {
                return;
            }
            // Deletion and the listener call run outside the lock. The file is deleted only when a
            // listener is set and the path names an existing file, and the listener is told
            // whether the delete worked.
            File file = new File(path);
            DeleteListener listener = deleteListener;
            if ((path.length() > 0) && file.exists() && (listener != null)) {
                listener.onDelete(key, path, file.delete());
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(entry.getKey(), new JSONObject().put("path", item.filePath)
                    .put("state", item.state.name()).put("pinned", item.pinned).put("progress", item.progress));
        }
        return new JSONObject().put("directory", directory).put("items", entries);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A loaded map takes the service's default size and no delete listener. Entries go in
        // without trimming, so the map can exceed its size until a new key or a merge trims it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.directory = json.getString("directory");
        JSONObject entries = json.getJSONObject("items");
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = entries.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filePath = o.getString("path");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.pinned = o.getBoolean("pinned");
            item.progress = o.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
