package com.jalnero.lovebird.ngetik.nekek;

/**
 * Receives the tags an {@link AssetLoadTask} or {@link FileLoadTask} read, on the UI thread.
 */
public interface TrackInfoCallback {
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
