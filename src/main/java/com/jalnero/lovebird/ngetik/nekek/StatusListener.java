/*
 * Receives the key of a cached item and its new state on each change.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Told of each state change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
