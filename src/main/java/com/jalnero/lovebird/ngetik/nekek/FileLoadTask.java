/*
 * Reads the title, artist, album and year of one track in the background with
 * MediaMetadataRetriever and hands the result, or null on failure, to the callback on the UI
 * thread. read and release are package-level static helpers that take any retriever, and
 * doInBackground always releases its retriever in finally.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or a URL.
 */
public class FileLoadTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is used; network URLs go through the overload that takes
            // request headers, here an empty map, and any other string is treated as a local path.
            if (URLUtil.isNetworkUrl(params[0])) {
                retriever.setDataSource(params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(params[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Any tag the source doesn't have stays null in the TrackInfo.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException on newer API levels; errors from it are ignored so they
            // can't replace the result already computed.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
