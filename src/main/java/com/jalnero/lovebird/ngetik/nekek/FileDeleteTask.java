/*
 * AsyncTask that deletes the given paths on its worker thread and reports one combined result to
 * the listener on the UI thread.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener on the
 * UI thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted; a failed path makes the result false,
            // but the loop still tries the rest, and with no paths the result is true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
