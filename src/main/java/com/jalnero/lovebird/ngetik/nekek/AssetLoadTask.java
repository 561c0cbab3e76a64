/*
 * Reads tags from a slice of an asset file in the background and passes the result, or null, to
 * the TrackInfoCallback given at construction. The read is done by FileLoadTask.read, and
 * FileLoadTask.release frees the retriever.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as an open AssetFileDescriptor (closed when done).
 */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and the task takes ownership of it.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own bytes inside the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileLoadTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor is closed on both success and failure.
            // A close error is dropped so that it cannot replace the result.
            FileLoadTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback receives null when reading failed.
        callback.onTrackInfo(info);
    }
}
