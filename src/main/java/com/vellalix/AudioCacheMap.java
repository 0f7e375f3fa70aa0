/*
 * Every change goes through item(), which adds a missing entry through put(), the only place
 * eviction happens. Public methods lock the map itself, and put() counts on its callers already
 * holding that lock. statusListener and evictionListener run on the caller's thread while that
 * lock is held, and writeTo and readFrom move the whole entry set to and from a file.
 */
package com.vellalix;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's index: URI to CacheItem, least recently used first. Past its capacity, the
 * least recently used entry that is not pinned is dropped, its file deleted and the eviction
 * listener told. Synchronized, since the cache's workers save and load it off the main thread.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvict(String key, String filePath, boolean deleted);
    }

    /**
     * The shared empty map.
     */
    public static final AudioCacheMap NONE = new AudioCacheMap(0, null);

    /**
     * Told of every state change.
     */
    public AudioCacheApi.StatusListener statusListener;
    public EvictionListener evictionListener;

    private final int capacity;
    /**
     * With the access-order flag true, get() moves a found entry to the most recent end;
     * containsKey() does not, so contains() leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() for a URI that is not in the cache.
     */
    public synchronized CacheItem getItem(String key) {
        // Because of the access order, getPath, getState and isDownloaded also mark the entry as
        // just used through this get().
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public boolean isDownloaded(String key) {
        return getState(key) == CacheItem.CacheState.DOWNLOADED;
    }

    /**
     * The folder on external storage that holds the cached files.
     */
    public String getDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.vellalix/files/audio").getPath();
    }

    /**
     * A new, unused path in getDir() for the URI, kept as its temp path.
     */
    public synchronized String newTempPath(String key) {
        // Only the name is made and stored; no file is created here. A missing entry is added
        // first, and that can evict another entry.
        String path = new File(getDir(), UUID.randomUUID() + ".audio").getPath();
        item(key).tempPath = path;
        return path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // Passes the current progress back in, so only the state changes.
        setProgressState(key, item(key).progress, state);
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        // The listener runs with this map's lock held, after both fields are set.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and the entries are added under this one, so
        // the two locks are never held at once.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The same CacheItem object goes into both maps. Each put can evict: with
                    // capacity 2, this map holding a and other holding b and c, b fits and c
                    // pushes out a.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the file in Java serialization.
     */
    synchronized void writeTo(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            // The copy has no access-order flag but keeps the same iteration order.
            out.writeObject(new LinkedHashMap<>(items));
        }
    }

    /**
     * Adds the entries of a file that writeTo wrote.
     */
    @SuppressWarnings("unchecked")
    synchronized void readFrom(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // putAll() bypasses put(), so nothing is evicted and the map can end above its
            // capacity; entries from writeTo go in least recent first.
            items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // A missing class, or a stored object that is not a Map, becomes an IOException, so
            // callers catch one type.
            throw new IOException(e);
        }
    }

    /**
     * Returns the object the map holds, so callers change the entry in place.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past the capacity, drops the least recently used entry that is neither pinned nor the one
     * just put, and deletes its file.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) return;
        // Scans from the least recently used end, removes the first entry that is unpinned and not
        // the key just put, then stops. For example, with capacity 2, a pinned and b free, putting
        // c removes b. If every other entry is pinned, nothing goes.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CacheItem> eldest = it.next();
            if (!eldest.getValue().pinned && !eldest.getKey().equals(key)) {
                it.remove();
                File file = new File(eldest.getValue().path);
                // A missing file counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                if (evictionListener != null) {
                    evictionListener.onEvict(eldest.getKey(), eldest.getValue().path, deleted);
                }
                return;
            }
        }
    }
}
