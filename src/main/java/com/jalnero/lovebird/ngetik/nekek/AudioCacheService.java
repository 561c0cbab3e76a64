/*
 * Keeps one active AudioCacheMap of audio items keyed by URI string and drives the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services through intents, learning their
 * outcomes from four local broadcast receivers registered in onCreate. Downloads for the active
 * cache are counted in activeDownloads and tracked in pendingDownloads; when the count falls to
 * zero the cache is saved if dirty and the service leaves the foreground. Dirtiness comes from
 * comparing lastChangedTime, stamped by the map status listener and by loads, with lastSavedTime,
 * which is taken from the start of the last finished save. A static registry, cacheMaps, holds
 * maps by cache file name, so a cache switched away from stays in memory and startSaving can
 * register a map under its name before the saver starts. Outcomes are re-sent as local broadcasts
 * under this class's BROADCAST_ actions.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the active audio cache, downloads items into it and
 * has caches loaded and saved by helper services. State changes are
 * reported with local broadcasts.
 */

public class AudioCacheService extends Service implements CacheConnectionHelper {

    // Action strings for start intents
    public static final String ACTION_START = "com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START";
    /**
     * onStartCommand loads the cache named in EXTRA_FILENAME, or the active cache's name when that
     * extra is missing or empty.
     */
    public static final String ACTION_LOAD_CACHE = "com.jalnero.lovebird.ngetik.nekek.AudioCache.action.LOAD_CACHE";
    /**
     * Saves under EXTRA_FILENAME or the active name, and skips the save when EXTRA_ONLY_IF_CHANGED
     * is true and needsSave() is false.
     */
    public static final String ACTION_SAVE_CACHE = "com.jalnero.lovebird.ngetik.nekek.AudioCache.action.SAVE_CACHE";
    /**
     * onStartCommand passes EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT straight to enqueueDownload.
     */
    public static final String ACTION_DOWNLOAD = "com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.jalnero.lovebird.ngetik.nekek.AudioCache.action.SET_ITEM";
    /**
     * Passes EXTRA_FROM_URI to deleteCache, which removes the item's file but leaves the item
     * tracked in READY state.
     */
    public static final String ACTION_DELETE = "com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE";

    // Action strings for broadcasts
    public static final String BROADCAST_DOWNLOADED = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent when a download for the active cache, or for a URI the active map tracks, starts;
     * carries EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by mapStatusListener on every state change of a map it is attached to, with the enum
     * name in EXTRA_STATUS and the key in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent after a file is deleted by deleteCache or by an eviction; the deleted file's path
     * travels in EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DELETED = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.DELETED";
    /**
     * Sent by enqueueDownload when overwrite is false, the map reports the URI cached and its file
     * still exists, so no download is started.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent after the active cache finishes an ordinary load, or after a merge-and-delete load is
     * merged by mergeLoaded.
     */
    public static final String BROADCAST_LOADED = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.LOADED";
    /**
     * Sent only for the save this service itself started, that is when the saver's file name
     * matches savingFileName.
     */
    public static final String BROADCAST_SAVED = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.SAVED";
    /**
     * Carries in EXTRA_FILENAME the cache whose load or save was cancelled; cancelled downloads
     * change item state but are not re-sent under this action.
     */
    public static final String BROADCAST_CANCELLED = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.CANCELLED";
    /**
     * EXTRA_FILE is empty for load and save errors and for download errors without a message;
     * otherwise it names the item's key.
     */
    public static final String BROADCAST_ERROR = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.ERROR";

    // Data elements for all start intents
    public static final String EXTRA_FILENAME = "com.jalnero.lovebird.ngetik.nekek.extra.FILENAME";

    /**
     * If this extra is present with a value of true AND the playlist has not
     * been modified since the last save, SAVE_CACHE will not save again. This
     * can be used to avoid unnecessary saves.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.jalnero.lovebird.ngetik.nekek.extra.ONLY_IF_CHANGED";

    /**
     * URI of the item to download or delete.
     */
    public static final String EXTRA_FROM_URI = "com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI";

    /**
     * If true, the item is downloaded again even if it is already cached.
     */
    public static final String EXTRA_OVERWRITE = "com.jalnero.lovebird.ngetik.nekek.extra.OVERWRITE";

    /**
     * If true, the item should be played once it is downloaded
     * successfully.
     */
    public static final String EXTRA_AUTOPLAY = "com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY";

    /**
     * PendingIntent that is sent to start playback once the item is
     * downloaded successfully.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT";

    // Extras for broadcasts
    public static final String EXTRA_TO_PATH = "com.jalnero.lovebird.ngetik.nekek.extra.TO_PATH";
    /**
     * Holds CacheState.name(), so receivers can map it back with CacheState.valueOf.
     */
    public static final String EXTRA_STATUS = "com.jalnero.lovebird.ngetik.nekek.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE";
    /**
     * The URI key of the item a status or error broadcast concerns, or "" when no single item is
     * named.
     */
    public static final String EXTRA_FILE = "com.jalnero.lovebird.ngetik.nekek.extra.FILE";

    /**
     * EXTRA_MERGE_AND_DELETE: Merge the contents of this cache with the active
     * cache and delete the persisted copy of the one just merged.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.jalnero.lovebird.ngetik.nekek.extra.MERGE_AND_DELETE";

    // Extras shared with the downloader and updater services
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jalnero.lovebird.ngetik.nekek.extra.AUDIO_CACHE_FILENAME";
    /**
     * Stamped with System.currentTimeMillis() on each download and cancel request sent to
     * FileDownloader.
     */
    private static final String EXTRA_TIMESTAMP = "com.jalnero.lovebird.ngetik.nekek.extra.TIMESTAMP";
    /**
     * URI key sent to the updater and read back from its SAVED, CANCELLED and ERROR broadcasts.
     */
    private static final String EXTRA_KEY = "com.jalnero.lovebird.ngetik.nekek.extra.KEY";
    /**
     * File path of the finished download, sent to the updater with the key and echoed back in its
     * SAVED broadcast.
     */
    private static final String EXTRA_PATH = "com.jalnero.lovebird.ngetik.nekek.extra.PATH";

    // Cache of maps
    private static Map<String, AudioCacheMap> cacheMaps;

    // Filename of cache currently being saved
    private String savingFileName;

    // Filename of cache currently being loaded, if any
    private String loadingFileName;

    /**
     * Time (from System.currentTimeMillis()) of last change or load.
     * Compared to lastSavedTime to see if the cache is dirty.
     */
    private long lastChangedTime;

    /**
     * Time (from System.currentTimeMillis()) of last save.
     * Compared to lastChangedTime to see if the cache is dirty.
     */
    private long lastSavedTime;

    /**
     * Time (from System.currentTimeMillis()) the save in flight started. It becomes lastSavedTime
     * when the save ends, so a change made while the save runs still counts as unsaved.
     */
    private long savingStartedTime;

    /**
     * Each receiver is created and registered once in onCreate behind a null check, and
     * unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast method here uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, receives each status change after the BROADCAST_STATUS_CHANGE intent has been
     * sent.
     */
    private StatusListener statusListener;
    /**
     * Attached to each map that becomes active, in the field initializer, switchCache and
     * mergeLoaded; reports whether an evicted item's file was removed.
     */
    private AudioCacheMap.EvictionListener mapEvictionListener = new AudioCacheMap.EvictionListener() {

        @Override
        public final void onEvicted(String key, String path,
                                    boolean deleted) {
            // When deletion fails, the error broadcast names the path in its
            // message.
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorWithMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Map of the active cache
    AudioCacheMap cacheMap = new AudioCacheMap(mapEvictionListener);

    /**
     * A receiver for local broadcasts from downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * Messages are handled when they are for the active cache
             * or for an item the active cache tracks
             */
            String downloadCacheName = intent
                    .getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the download was requested under the active cache's name. A URI the
            // active map tracks is still handled when false; for example a download started under
            // "a" updates a tracked item while "b" is active.
            boolean broadcastForMe =
                    (downloadCacheName != null) && (downloadCacheName.equals(currentFileName));

            // A download started under another name but tracked here is adopted: it is counted and
            // made pending so its end later calls finishDownload.
            if ("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (broadcastForMe || cacheMap.isTracked(fromUri)))
                {
                    String toPath = intent
                            .getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.DOWNLOADING);
                    // Counted when it is new here, as finishDownload will count it off.
                    if (!isPending(fromUri)) {
                        activeDownloads++;
                    }
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (broadcastForMe || cacheMap.isTracked(fromUri)) {
                        String toPath = intent
                                .getStringExtra(EXTRA_TO_PATH);
                        // The item is marked persisted before its state moves to DOWNLOADED, so
                        // listeners reacting to the state change already see it as cached.
                        cacheMap.setPersisted(fromUri, true);
                        cacheMap.setState(fromUri,
                                CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // send the explicit autoplay notification
                            PendingIntent pIntent = intent
                                    .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException x) {
                                    // ignored
                                }
                            }
                        }
                        // Fires an autoplay intent queued by enqueueDownload while this URI was
                        // pending; this must run before removePending, which also discards the
                        // queued intent.
                        sendAutoplay(waitingAutoplay.remove(fromUri));
                        // Taken before removePending, because after the key is removed isPending
                        // would report false and the download would not be counted off.
                        boolean finishActive = (broadcastForMe ||
                                isPending(fromUri));
                        removePending(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        if (finishActive) {
                            finishDownload();
                        }
                    }
                    // Every download finished under another cache name goes to the updater so that
                    // cache records the file, even when the active map also tracks the URI;
                    // enqueueUpdate drops it when that name is null or empty.
                    if (!broadcastForMe) {
                        String toPath = intent
                                .getStringExtra(EXTRA_TO_PATH);
                        enqueueUpdate(downloadCacheName, fromUri, toPath, intent);
                    }
                }
            }
            // Progress only updates the notification; item state and broadcasts are left alone.
            if ("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (broadcastForMe || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            "com.jalnero.lovebird.ngetik.nekek.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.jalnero.lovebird.ngetik.nekek.extra.TOTAL_BYTES", 0);
                    String toPath = intent
                            .getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, for example "song.mp3" for
                    // "/data/cache/song.mp3", and nothing when the path is missing.
                    String filePart = "";
                    if (toPath != null) {
                        filePart = baseName(toPath);
                    }
                    NotificationCompat.Builder builder = createNotificationBuilder();
                    // Byte counts are cast to int for setProgress; the builder is shared, so this
                    // content text stays until enqueueDownload resets it to "".
                    Notification n = builder.setContentText(filePart)
                            .setProgress((int) totalBytes,
                                    (int) progressBytes, false).build();
                    // Uses the same id as startForeground in enqueueDownload, so the foreground
                    // notification is replaced rather than a second one shown.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            // A cancelled download sets CANCELLED on the item but sends no BROADCAST_CANCELLED,
            // which is reserved for loads and saves.
            if ("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (broadcastForMe || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.CANCELLED);
                    // finish the pending download if we know about it
                    // OR it's for the active cache.
                    if (broadcastForMe || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            if ("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (broadcastForMe || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri,
                            CacheItem.CacheState.ERROR);
                    String errorMessage = intent
                            .getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the item travels in EXTRA_FILE and the text in
                    // EXTRA_ERROR_MESSAGE, as broadcastErrorWithMessage sends them.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // As with cancel, only downloads for the active name or known as pending are
                    // counted off, so a foreign download never lowers activeDownloads.
                    if (broadcastForMe || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent carrying one of the ACTION_ strings; an unknown action matches
        // no branch and only returns.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do; onCreate has set up the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When both the extra and currentFileName are empty, fileName stays empty and
            // startSaving returns without saving.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false));
            // Without ONLY_IF_CHANGED the save starts even when nothing changed; startSaving still
            // ignores a name already being saved.
            if (!onlyIfChanged || needsSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores an empty name and a name already being loaded.
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY means the system does not recreate the service to redeliver work if it
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * Start loading the named cache file unless it is already being loaded.
     *
     * @param baseName the name of the cache file
     */
    final void loadCache(String baseName) {
        // A repeat request for the name in flight is dropped; loadingFileName is cleared on LOADED
        // for the active name and on CANCELLED, FILE_NOT_FOUND or ERROR for the loading name.
        if (!(baseName == null || baseName.length() == 0)
                && !baseName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this,
                    AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME,
                    baseName);
            // Set before the loader starts so a second request for the same name, arriving
            // meanwhile, is ignored.
            loadingFileName = baseName;
            startService(loadIntent);
            // Clears a deferred load of this name so the saver receiver will not start it again
            // when the running save ends.
            if (baseName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Static, so registered maps outlive any one service instance; an empty key is ignored and a
     * null map removes the entry.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before anything is registered, or for an unregistered name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences,
     * which mergeAndDelete reads to skip that name; apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String baseName) {
        if (baseName == null || baseName.length() == 0) return;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefEdit = sharedPref.edit();
            if (prefEdit != null) {
                prefEdit.putBoolean("notfound_" + baseName, true);
                prefEdit.apply();
            }
        }
    }

    /**
     * baseName must not be null, since its length is read first. The loader's LOADED broadcast,
     * carrying the merge flag, leads to mergeLoaded, which folds the cache in and deletes its
     * file.
     */
    public final void mergeAndDelete(String baseName) {

        if (baseName.length() <= 0) return;
        boolean notfound = false;
        int length = baseName.length();
        if (length > 0) {
            SharedPreferences sharedPref =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPref != null) {
                notfound = sharedPref.getBoolean("notfound_" + baseName, false);
            }
        }
        // A name flagged by markNotFound, after a missing file or a finished merge, is never
        // requested again.
        if (notfound) return;
        // The active cache is never merged into itself; mergeLoaded refuses the active name as
        // well.
        if (baseName.equals(currentFileName)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, baseName);
        // The loader receiver reads this flag from the loader's broadcasts to tell merges from
        // ordinary loads.
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
    }

    /**
     * Activate the named cache. If the named cache is not in memory,
     * load it from file.
     *
     * @param newFileName the name of the cache to activate
     * @param save        true to merge the current map into the named one
     */
    private void switchCache(String newFileName, boolean save) {
        // A registered map is reused with the listeners reattached; otherwise a fresh empty map
        // becomes active and registered at once, and the load is started to fill that name.
        AudioCacheMap newMap = getCacheMap(newFileName);
        if (newMap == null) {
            // The placeholder collects changes made before the load ends; when LOADED arrives,
            // switchCache runs again with save true and merges them into any different map
            // registered under the name.
            cacheMap = new AudioCacheMap(mapEvictionListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(newFileName, cacheMap);
            loadCache(newFileName);
        } else {
            // Listeners are reattached because onDestroy detaches them from every registered map,
            // and a map may have been registered without them.
            newMap.evictionListener = mapEvictionListener;
            newMap.statusListener = mapStatusListener;
            if (save) {
                // Merges the outgoing map's contents into the named map, not the other way round,
                // and skips it when both are the same object.
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set on both paths, so a later LOADED broadcast for this name is recognised as the active
        // cache's load.
        currentFileName = newFileName;
    }

    /**
     * Make the named cache the active one, saving the current one first.
     *
     * @param toFileName the name of the cache to use.
     */
    public final void setCurrentCache(String toFileName) {
        // toFileName must not be null; an empty name is ignored and the active name is a no-op.
        if (toFileName.length() <= 0) return;
        if (cacheMap != null) {
            if (toFileName.equals(currentFileName)) return;
        }
        if (cacheMap != null) {
            // Keep the current map hot by writing its contents
            // and holding a reference to it.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // An unnamed active cache cannot be saved, so its contents are merged into the
                // target map instead.
                switchCache(toFileName, true);
                return;
            }
            // Registered under the old name before saving, so the old map stays reachable by that
            // name and switchCache can later reuse it.
            registerMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // No merge here: the outgoing contents were just saved under their own name.
        switchCache(toFileName, false);
    }

    /**
     * Used by finishDownload and onDestroy; saves under the active name only when needsSave() is
     * true.
     */
    private void saveCurrentCache() {
        if (needsSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(String toFileName) {
        startSaving(toFileName, cacheMap);
    }

    private void startSaving(String fileName, AudioCacheMap map) {
        // Nothing starts for an empty name or a null map, and only one save per name runs at a
        // time, until a saver broadcast clears savingFileName.
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent saveIntent = new Intent(this,
                AudioCacheSaver.class);
        // The map is registered under the file name before the saver service starts.
        AudioCacheService.registerMap(fileName, map);
        saveIntent.putExtra(
                EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        // Recorded here and copied to lastSavedTime on SAVED, so changes made while the save runs
        // stay counted as unsaved.
        savingStartedTime = System.currentTimeMillis();
        // Started as a foreground service so it may run while the app is in the background on
        // newer platform versions.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Empty means the active cache has no name; downloads carry this value so their broadcasts can
     * be matched back to the active cache.
     */
    private String currentFileName = "";
    /**
     * A cache name waiting for the current save to end; the saver receiver loads it and clears it.
     */
    private String pendingFileName = "";

    /**
     * Example: a change at 1000 after a save that began at 900 gives true; with both times still 0
     * after creation it gives false.
     */
    private boolean needsSave() {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * A receiver for local broadcasts from saves
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for any name other than savingFileName are ignored, including those from
            // a save replaced by a later one.
            if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // The time the save began, not when SAVED arrives: a status change stamped
                    // between the two is newer, so needsSave() still counts it as unsaved.
                    lastSavedTime = savingStartedTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared so another save of the same name may start.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A receiver for local broadcasts from loads
     */
    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!(fileName == null || fileName.length() == 0)) {
                    boolean mergeAndDelete = (intent
                            .getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
                    if (mergeAndDelete) {
                        // A merge result is reported only when mergeLoaded finds the loaded map;
                        // the load counts as a change, so the next conditional save writes.
                        if (mergeLoaded(fileName)) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load of a name that is no longer active is not applied here.
                        if (fileName.equals(currentFileName)) {
                            // The loaded cache becomes the active one,
                            // merging the previous contents into it
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Stamped after the switch, so a save with ONLY_IF_CHANGED writes the
                            // merged contents.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = (intent
                        .getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
                // For a merge, a missing file is flagged so mergeAndDelete never asks for it
                // again, and no error is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // For an ordinary load, only the name being loaded produces an error
                    // broadcast.
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = (intent
                        .getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
                if (mergeAndDelete) {
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A receiver for local updates from saves when an updated download is
     * complete for an inactive cache.
     */
    public class AudioCacheUpdaterReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Updates come from downloads finished under other cache names, after the updater
            // saved them into their own cache.
            if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = (intent
                            .getBooleanExtra(EXTRA_AUTOPLAY, false));
                    if (autoplay) {
                        PendingIntent pIntent = intent
                                .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException x) {
                                // ignored
                            }
                        }
                    }
                    sendAutoplay(waitingAutoplay.remove(key));
                    // A pending key was counted by this service, so it is counted off here;
                    // otherwise only the broadcast is sent.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error from the updater send nothing and only count off a download
                // this service knows as pending.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /*
      Override methods that handle the service state
    */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, as the receivers and broadcast methods set up below use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" is the one
        // createNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", channelName,
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer's map has no status listener; attaching it next makes changes
        // stamp lastChangedTime and go out as broadcasts.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapEvictionListener);
        }
        cacheMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(
                    "com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.jalnero.lovebird.ngetik.nekek.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        saverFilter);
                // A new receiver starts with no save in flight, so a stale name cannot block the
                // next save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderFilter);
                // Likewise no load is considered in flight once the loader receiver is registered.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the final save's SAVED broadcast is not received and
        // lastSavedTime is not updated by it.
        if (downloaderReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets saveCurrentCache start its final save even if a
            // save of the same name was in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only when dirty, using the map still active at this point.
        saveCurrentCache();
        // Maps left in the registry outlive this instance, so their listeners are cut off from a
        // destroyed service; switchCache and mergeLoaded reattach them later.
        if (cacheMaps != null) {
            // Maps left in the static registry by a cache switch outlive this service too.
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.evictionListener = null;
            }
        }
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /*
      Private methods
     */

    /**
     * Send a broadcast intent for a completed download in the active cache.
     *
     * @param fromUri the URI that was downloaded to the active cache
     * @param toPath  the path of the file downloaded to
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Send a broadcast intent for a completed load of a cache.
     *
     * @param fileName the name of the cache that was loaded
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for cancelled loads and saves, naming the cache file in EXTRA_FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Send a broadcast intent for a completed delete.
     *
     * @param fromUri  the URI that was deleted from the active cache
     * @param fromPath the path of the file deleted from
     */
    final void broadcastDeleted(String fromUri, String fromPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, fromPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * EXTRA_FILE is set to "" so receivers reading it always get a string.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for failed deletions, naming the key in EXTRA_FILE and the reason in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorWithMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns true only when a map is registered under fileName, which is not the active name.
     */
    private boolean mergeLoaded(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) return false;
        if (fileName.equals(currentFileName)) return false;

        // Without a registered map nothing changes and no LOADED broadcast follows.
        AudioCacheMap map = getCacheMap(fileName);
        if (map != null) {
            if (map != null) {
                map.evictionListener = mapEvictionListener;
                map.statusListener = mapStatusListener;
                // The active contents go into the loaded map, which then replaces the active map
                // and is registered under the active name.
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                registerMap(currentFileName, cacheMap);
            }
            // delete the persisted copy of the merged cache
            File cacheFile = getFileStreamPath(fileName);
            final String cacheFilePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                // The delete runs asynchronously and its outcome is not reported.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onDeleted(boolean deleted) {
                    }
                });
                deleteTask.execute(cacheFilePath);
            }
            // mark the file not found so it is not merged again
            markNotFound(AudioCacheService.this, fileName);
            if ((fileName != null) && fileName.length() > 0) {
                if (cacheMaps != null) {
                    // Removing the name keeps getCacheMap from returning the merged map under its
                    // old name.
                    cacheMaps.remove(fileName);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * URIs of downloads started for the active cache that have not
     * finished yet.
     */
    private Set<String> pendingDownloads;

    /**
     * Also drops any queued autoplay intent so it cannot fire later; the set is dropped when
     * empty, which isPending treats as no pending keys.
     */
    private void removePending(String key) {
        waitingAutoplay.remove(key);
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Autoplay intents of requests that came while their URI was pending.
     */
    private final Map<String, PendingIntent> waitingAutoplay = new ArrayMap<>();

    /**
     * A null intent is ignored and a cancelled PendingIntent is swallowed, so a caller whose
     * intent was cancelled does not break the download flow.
     */
    private static void sendAutoplay(PendingIntent autoplayIntent) {
        if (autoplayIntent != null) {
            try {
                autoplayIntent.send();
            } catch (PendingIntent.CanceledException x) {
                // ignored
            }
        }
    }

    /**
     * The set is created on first use; adding a key already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Example: with 2 active downloads one finish leaves 1; the next gives 0, saves a dirty cache
     * and removes the foreground notification. The clamp keeps extra calls from going below zero.
     */
    private void finishDownload() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Count of downloads in progress. The service leaves the foreground
     * state when it drops to zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and shared by the foreground and progress notifications; setOnlyAlertOnce keeps
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            String statusText = getString(R.string.status_downloading);
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(statusText)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * All three values are needed; a download with no cache name, key or path is dropped without
     * calling the updater.
     */
    private void enqueueUpdate(String downloadCacheName, String fromUri, String toPath, Intent intent) {
        if (downloadCacheName == null || downloadCacheName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;
        Intent updaterIntent = new Intent(
                "com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // pass the extras of the download broadcast on to the updater,
        // so autoplay can happen
        if (intent != null) {
            // Copies every extra of the download broadcast, autoplay ones included, before the
            // cache name, key and path are set explicitly.
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, downloadCacheName);
        updaterIntent.putExtra(EXTRA_KEY, fromUri);
        updaterIntent.putExtra(EXTRA_PATH, toPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Extract the base name (terminal file name) from the given path.
     *
     * @param uriString a path or URI string
     * @return the part after the last slash or backslash, the whole string
     * if there is none, or "" for null
     */
    private static String baseName(final String uriString) {
        // Example: "a/b/c.mp3" gives "c.mp3" and "C:\x\y.mp3" gives "y.mp3"; backslashes are
        // searched only when there is no slash, and a trailing slash gives "".
        if (uriString == null) return "";
        int lastSlash = uriString.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = uriString.lastIndexOf('\\');
        }
        String baseName = "";
        if (lastSlash >= 0) {
            baseName = uriString.substring(lastSlash + 1);
        } else {
            baseName = uriString;
        }
        return baseName;
    }

    /**
     * Sent when the downloader reports a start for the active cache or a tracked URI.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Attached to the active map in onCreate, switchCache and mergeLoaded, and detached from all
     * maps in onDestroy.
     */
    private StatusListener mapStatusListener =
                new StatusListener() {
        @Override
        public final void onStatusChanged(String key, final CacheItem.CacheState status) {
            // Stamping the time makes needsSave() true until a save that began after this change
            // has finished.
            lastChangedTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Enqueue a download of the indicated URI to the active cache without
     * autoplay.
     *
     * @param fromUri a valid URI string for the download to start from
     * @return true if the download is pending, already cached or was enqueued
     */
    public final boolean download(String fromUri) {
        // Returns false when there is no map, the URI is empty or downloading is not allowed.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Enqueue a download of the indicated URI to the active cache with
     * optional autoplay.
     *
     * @param fromUri        a valid URI string for the download to start from
     * @param overwrite      true if an already cached file should be
     *                       downloaded again
     * @param autoplay       true if the item should be played once it is
     *                       downloaded
     * @param autoplayIntent intent sent to start playback, may be null
     * @return true if the download is pending, already cached or was enqueued
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // don't interrupt or cancel pending downloads
        if (isPending(fromUri)) {
            // An autoplay request waits for the running download.
            if (autoplay && autoplayIntent != null) {
                // Replaces an earlier waiting intent for the same URI, so only the latest request
                // autoplays.
                waitingAutoplay.put(fromUri, autoplayIntent);
            }
            // A pending URI returns true before the null checks; isPending is false for null, so a
            // null URI reaches the checks below.
            return true;
        }
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        // A cached item whose file still exists is marked READY and autoplayed at once; when the
        // file is gone the request falls through to a new download.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent alreadyIntent = new Intent();
                alreadyIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                alreadyIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(alreadyIntent);
                if (autoplay) {
                    sendAutoplay(autoplayIntent);
                }
                return true;
            }
        }
        // When downloading is not allowed, false is returned with nothing counted or changed.
        if (!NetworkUtils.canDownload()) return false;
        NotificationCompat.Builder builder = createNotificationBuilder();
        Notification n = builder
                .setContentText("").build();
        // Each started download raises the count once; receivers count it off through
        // finishDownload when it ends, is cancelled or fails.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        File theDirectory = new File(cacheMap.getDirectory());
        theDirectory.mkdirs();
        // A new path is assigned and stored on every download, so an overwrite writes a new file
        // and the map points at it.
        String path = cacheMap.newFilePath(fromUri);
        cacheMap.setPath(fromUri, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The active name travels with the request so the receiver can match the download's
        // broadcasts back to this cache.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.jalnero.lovebird.ngetik.nekek.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);
        // Marked pending after the request is sent, so a repeat request for the same URI only
        // queues its autoplay.
        addPending(fromUri);
        return true;
    }

    /**
     * Cancel download of the specified file.
     *
     * @param fromUri a valid URI string for the download to cancel
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as the
        // downloader's CANCELLED broadcast.
        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent cancelIntent =
                new Intent("com.jalnero.lovebird.ngetik.nekek.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        cancelIntent.putExtra(
                EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(cancelIntent);
    }

    /**
     * Returns true once a cached key passes the checks, before an asynchronous delete has
     * finished; an empty stored path returns true with nothing changed.
     */
    public final boolean deleteCache(String key) {
        if (cacheMap == null) return false;
        if (key == null || key.length() <= 0) return false;
        if (!NetworkUtils.canDownload()) return false;
        if (!cacheMap.isCached(key)) return false;
        final String theKey = key;
        final String path = cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            File theFile = new File(path);
            if (theFile.exists()) {
                // On success the item is marked not persisted and READY and a deletion is
                // broadcast; on failure an error names the key and path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            cacheMap.setPersisted(theKey, false);
                            cacheMap.setState(theKey, CacheItem.CacheState.READY);
                            broadcastDeleted(theKey, path);
                        } else {
                            broadcastErrorWithMessage(
                                    theKey,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // A missing file is treated as already deleted, with the item reset but no
                // broadcast sent.
                cacheMap.setPersisted(theKey, false);
                cacheMap.setState(theKey, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Without an active map, a CacheItem.empty() value is returned.
        return CacheItem.empty();
    }

    /**
     * Does the currently active cache track the URI string?
     *
     * @param key a URI string that may or may not be in the cache
     * @return true if the key is tracked by the active cache
     */
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    /**
     * Is the URI string associated with a file that is in persistent storage?
     *
     * @param key a URI string that may or may not be persisted in the cache
     * @return true if the key is associated with a persisted file.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * These setters forward to the active map and do nothing when there is none.
     */
    public final void setPersisted(String fromUri, boolean persisted) {
        if (cacheMap != null) {
            cacheMap.setPersisted(fromUri, persisted);
        }
    }

    public final void setSize(String fromUri, int contentLength) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, contentLength);
        }
    }

    public final void setPosition(String uri, int positionMs) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, positionMs);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final String getFilePath(String fromUri) {
        // Returns "" when there is no active map.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(fromUri);
        }
        return result;
    }
}
