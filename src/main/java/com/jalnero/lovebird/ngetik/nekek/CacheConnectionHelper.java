package com.jalnero.lovebird.ngetik.nekek;

/**
 * Marker type of AudioCacheService, the service that the screens connect to
 * for the audio cache.
 */
public interface CacheConnectionHelper {
}
