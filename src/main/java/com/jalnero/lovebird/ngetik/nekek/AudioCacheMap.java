/*
 * Index from URI string to CacheItem with helpers for the entries' files, which live in the
 * "audio" folder of the app's cache directory. Setters create entries on demand through item().
 * When an entry's file is replaced, the old file is deleted through evict, which calls the
 * EvictionListener. Listener callbacks and file deletion run after the lock is released, so a
 * listener can call back into the map. mergeFrom combines two indexes, and newFilePath picks
 * unused file names.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory index of an audio cache: URI string to CacheItem. It is
 * touched from the main thread and from worker tasks, so every access
 * holds its lock. AudioCacheLoader and AudioCacheSaver read and write it.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        /**
         * The key is the URI whose file was replaced, the path is the absolute file path, and
         * deleted is the result of File.delete.
         */
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * Shared empty map; it is never the active cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    EvictionListener evictionListener;
    /**
     * It receives every setState change, including one that creates the entry.
     */
    StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so iteration, merging and newFilePath's scan follow the
     * order in which entries were first tracked.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys return CacheItem.empty() and add no entry, unlike the setters, which create
        // one.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // item() creates the entry if needed, so setting a state also starts tracking the key.
            item(key).state = state;
        }
        // The listener is read into a local and called outside the lock, so a listener that calls
        // back into the map cannot hold up other threads on this lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        item(key).cached = persisted;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    /**
     * Give the entry its stored file. A different file that it had before
     * is evicted.
     */
    public void setPath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.fileName;
            item.fileName = path;
        }
        // The old file is evicted only when it exists under another name. Setting the same path
        // again, or giving a first path, deletes nothing.
        if (old != null && !old.equals(path)) {
            evict(key, old);
        }
    }

    /**
     * A path in the cache directory that no file and no entry uses yet.
     */
    public synchronized String newFilePath(String key) {
        // The extension is taken from the URL, for example "mp3" for ".../song.mp3", and no dot is
        // added when there is none.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String suffix = (extension == null || extension.isEmpty()) ? "" : "." + extension;
        // Integer.toHexString treats the hash as unsigned, so a negative hash gives eight hex
        // digits. A hash of 255 with "mp3" gives candidates ff_0.mp3, ff_1.mp3 and so on.
        String base = Integer.toHexString(key.hashCode());
        List<String> used = new ArrayList<>();
        for (CacheItem item : items.values()) {
            used.add(item.fileName);
        }
        // The counter rises until a name is free both on disk and among the stored file names, so
        // two keys with the same hash still get different paths.
        for (int i = 0; ; i++) {
            File file = new File(getDirectory(), base + "_" + i + suffix);
            if (!file.exists() && !used.contains(file.getAbsolutePath())) {
                return file.getAbsolutePath();
            }
        }
    }

    /**
     * Path of a tracked URI's file, or of a stored file name: an absolute
     * name as it is, a bare one in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An untracked key is treated as a file name itself, which is how evict resolves a stored
        // name.
        String name = (item != null) ? item.fileName : key;
        // An entry with no file, or an empty name, gives "" instead of a path.
        if (name == null || name.isEmpty()) return "";
        File file = new File(name);
        return file.isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // This depends on NetworkUtils.context being set before any path is built.
        return new File(NetworkUtils.context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Take in the entries of another map. Where both track a URI, the
     * other's entry wins unless only this one has a persisted file; the
     * file of the entry given up is evicted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock and then released, so the two locks are never
        // held together.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        Map<String, String> evicted = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem given = entry.getValue();
                // An entry is kept only when this map has a persisted file and the other does not.
                // Example: mine is cached with file a and theirs is uncached, so the entry stays
                // a. Mine is uncached with file a and theirs has file b, so the entry takes b and
                // a is evicted.
                if (mine != null && mine.cached && !given.cached) continue;
                String mineFile = (mine != null) ? mine.fileName : null;
                // The entry is reused or created, and the fields are copied so this map never
                // shares the other's CacheItem objects.
                CacheItem copy = item(entry.getKey());
                copy.state = given.state;
                copy.cached = given.cached;
                copy.fileName = given.fileName;
                copy.size = given.size;
                copy.position = given.position;
                if (mineFile != null && !mineFile.equals(given.fileName)) {
                    evicted.put(entry.getKey(), mineFile);
                }
            }
        }
        // Files are deleted only after this map's lock is released, so file work and listener
        // calls run without the lock.
        for (Map.Entry<String, String> entry : evicted.entrySet()) {
            evict(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Callers hold the lock, since this reads and may add to the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void evict(String key, String fileName) {
        // A tracked key resolves to that entry's current file. An untracked name resolves as a
        // path, bare names inside the cache directory.
        File file = new File(getFilePath(fileName));
        // A file that is already gone is skipped silently and the listener is not told.
        if (!file.exists()) return;
        boolean deleted = file.delete();
        EvictionListener listener = evictionListener;
        if (listener != null) {
            listener.onEvicted(key, file.getAbsolutePath(), deleted);
        }
    }
}
