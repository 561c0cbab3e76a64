/*
 * Plain mutable record for one cache index entry; AudioCacheSaver writes each field into JSON,
 * with state stored by enum name.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Entry of the audio cache index for one URI: its state, whether a
 * persisted file backs it, the stored file and the saved playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;

    // True when the entry is backed by a persisted file.
    public boolean cached;

    // The stored file, as given to AudioCacheMap.setPath.
    public String fileName;

    public int size;

    // Saved playback position in milliseconds.
    public int position;

    /**
     * Returns a new instance on each call, in state NONE with every other field at its default.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
