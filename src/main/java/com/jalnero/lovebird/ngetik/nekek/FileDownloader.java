/*
 * Downloads files in the background, one request at a time. IntentService runs onHandleIntent for
 * each queued intent in order on a worker thread, while onStartCommand sees every intent first on
 * the main thread and acts on CANCEL requests at once. The two threads share the volatile
 * currentUri, timestamp, stopped and cancelReported fields, the cancelledUris map and the current
 * ProgressListener, whose cancelled flag Fetcher polls through shouldStop. Each outcome goes out
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries the
 * request's own extras.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background file downloader. There are two ways to stop downloads:
 * <ol>
 *     <li>Call stopService (conventional Android way)</li>
 *     <li>Send intent with action = FileDownloader.action.CANCEL that references the URI we're downloading from (or no URI at all), and a timestamp that is not earlier than the current one if present in the extras</li>
 * </ol>
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the download onHandleIntent most recently started; onStartCommand compares CANCEL
     * requests against it from the main thread.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of that request, 0 when absent; a 0 on either side turns off the timestamp
     * comparison for cancels.
     */
    private volatile long timestamp;
    /**
     * Set by onDestroy or a matching CANCEL; while true, onHandleIntent reports a finished fetch
     * as cancelled instead of downloaded.
     */
    private volatile boolean stopped;
    // Set, before stopped, when a CANCEL intent reports the running download as cancelled
    private volatile boolean cancelReported;
    // URIs cancelled while their downloads were queued, with the cancel's timestamp
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();

    /**
     * Replaced for each download on the worker thread and read on the main thread to flag
     * cancellation, hence volatile.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raise both flags so a running fetch ends at its next shouldStop call and onHandleIntent
        // reports it as CANCELLED.
        stopped = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancel request
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals("com.jalnero.lovebird.ngetik.nekek.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.jalnero.lovebird.ngetik.nekek.extra.TIMESTAMP", 0);
                // Passes when either timestamp is 0 or the cancel is not older than the running
                // request: a cancel at 1500 against a request at 1200 passes, one at 1000 fails,
                // so a stale cancel cannot stop a newer download of the same URI.
                boolean timestampCheck = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A missing FROM_URI cancels whatever is running, an empty one matches nothing,
                // and a non-empty one must equal currentUri and pass the timestamp check.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampCheck)) {
                    // Time to stop...
                    cancelReported = true;
                    // Raised after cancelReported, so the worker never sees stopped without it and
                    // never sends a second CANCELLED.
                    stopped = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast carries the cancel intent's extras; currentUri is still null
                    // if no download has started yet.
                    sendCancelled(currentUri, intent);
                    stopSelf();
                }
                else if(fromUri.length() > 0) {
                    // Not the running download: onHandleIntent skips a queued download of it
                    cancelledUris.put(fromUri, cancelTimestamp);
                }
            }
        }
        // The cancel intent is also queued, so that IntentService counts it before stopping.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent was handled in onStartCommand and only passes through the queue.
        if("com.jalnero.lovebird.ngetik.nekek.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Skipping it keeps a cancel from being handled as a download request with missing
            // parameters and reported as ERROR.
            return;
        }
        // currentUri and timestamp are published before any check, so a CANCEL arriving on the
        // main thread compares against this request.
        currentUri = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.jalnero.lovebird.ngetik.nekek.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.jalnero.lovebird.ngetik.nekek.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.jalnero.lovebird.ngetik.nekek.extra.OVERWRITE", true);
        // remove consumes the entry, so one queued cancel skips at most one request; a null URI is
        // never looked up because ConcurrentHashMap rejects null keys.
        Long cancelledAt = (currentUri != null) ? cancelledUris.remove(currentUri) : null;
        // Same rule as for a running download: a cancel stamped 1500 skips a request stamped 1200,
        // while one stamped 1000 lets it run and is discarded.
        if(cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            sendCancelled(currentUri, intent);
            return;
        }

        // Both URI and target path are required; otherwise ERROR is sent, with FROM_URI possibly
        // null.
        if(currentUri != null && toPath != null) {
            File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
            // A null result while not stopped means downloadFile already sent ERROR, so nothing
            // more is broadcast.
            if(!stopped) {
                if (result != null) {
                    // Successful download
                    broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
                }
            }
            else if(!cancelReported) {
                // Stopped by stopService; a CANCEL intent reports its own cancel
                sendCancelled(currentUri, intent);
            }
        }
        else {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the file written, or the existing file when overwrite is false, and null after an
     * IOException, which it reports as ERROR itself; failing to name the file propagates as
     * IllegalArgumentException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);
            // A directory target gets a file name that URLUtil derives from the URL, so the result
            // lies inside that directory.
            if(targetFile.isDirectory()) {
                // Attempt to determine file name from URL
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }

            // With overwrite off, an existing file counts as success without any network access,
            // so onHandleIntent sends DOWNLOADED with no DOWNLOADING or PROGRESS before it.
            if(!overwrite && targetFile.exists()) {
                result = targetFile;
            }
            else {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                // Keep wifi on while we do the download
                try {
                    if(wifiLock != null) {
                        // Not reference counted, so the single release in finally undoes the
                        // acquire.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            // Device doesn't support wifi lock operations
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, targetFile.getAbsolutePath(), originalIntent);

                    // A fresh listener per download, holding a copy of the request intent; keeping
                    // it in the field lets onStartCommand and onDestroy flag this download as
                    // cancelled.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                    // Fetcher calls back into the listener for buffer size, total bytes and stop
                    // checks; an IOException skips the success assignment below.
                    Fetcher.fetch(fromUri, targetFile, acceptHeader, unacceptableTypes, progressListener);
                    // We succeeded
                    result = targetFile;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    sendError(fromUri, ex.getMessage(), originalIntent);
                }
                finally {
                    // We must clean up, otherwise the phone may stay locked to wifi
                    if(wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies the request's extras, then overrides FROM_URI and TO_PATH, so TO_PATH names the
     * resolved file even when a directory was requested.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries FROM_URI but no TO_PATH; for a cancel from onStartCommand the copied extras are the
     * cancel intent's, not the download request's.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if(bundle != null) {
                intent.putExtras(bundle);
            }
        }
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds ERROR_MESSAGE to the copied extras; the message is null when the exception had none.
     */
    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if(bundle != null) {
                intent.putExtras(bundle);
            }
        }
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private final class ProgressListener implements Fetcher.Callback {
        private Intent original;
        private String fromUri;
        volatile boolean cancelled;
        /**
         * Zero until Fetcher reports a size, so bufferSize uses its 2 MiB floor before then.
         */
        private long total;

        ProgressListener(String fromUri, Intent original) {
            this.fromUri = fromUri;
            this.original = original;
        }

        /**
         * A 100 MiB total gives 5 MiB; a 10 MiB total gives 512 KiB, which is raised to 2 MiB.
         */
        @Override
        public final int bufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (total * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long total) {
            this.total = total;
        }

        /**
         * Called by Fetcher with the bytes read so far; returning true asks it to stop, and no
         * PROGRESS is sent once cancelled.
         */
        @Override
        public final boolean shouldStop(long progress) {
            // Broadcast progress so that the UI can reflect the download
            if(!cancelled) {
                broadcastProgress(fromUri, progress, total, original);
            }

            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", fromUri);
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PROGRESS_BYTES", progress);
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TOTAL_BYTES", total);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
