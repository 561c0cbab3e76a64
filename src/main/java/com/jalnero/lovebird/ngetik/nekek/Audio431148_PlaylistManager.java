/*
 * Runs playlist jobs on a background worker: loading a saved playlist from a file, expanding the
 * current playlist with tracks listed in string-array resources, and saving the current playlist
 * to a file. Each job is requested by an Intent action and reports back through local broadcasts.
 * The loaded or expanded playlist is kept in a static field that EXPAND, SAVE and other code in
 * the package read through getCurrentPlaylist. Every step records its progress through setStatus,
 * which also writes it to shared preferences so getStatus and the is... helpers can check it from
 * any context. Cancellation arrives on the main thread in onStartCommand and reaches the worker
 * through the volatile cancelled flag and the store and expander objects, which the worker checks
 * after each long step.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles one queued intent at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE jobs of one instance never overlap.
 */
public class Audio431148_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status set; volatile because main-thread callbacks read it while
     * the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Builder of the expansion in progress; kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Store of the load or save in progress, replaced by each new job, so cancellation always
     * targets the latest one.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Set only after a successful load or expand, and used as the input of the next EXPAND or
     * SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio431148_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio431148_PlaylistManager() {
        super("Audio431148_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while saving, so destroying the service does not mark an
        // in-progress save as cancelled; an expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        Resources res;
        String filename;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String[] filenames, titles, descriptions, trackTypes;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME);
                // Falls back to one day when the extra is absent; zero or a negative value
                // disables the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(
                                INTENT_EXTRA_PLAYLIST_MANAGER_NAME_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECS);
                // A null filename sends the error without a filename extra, while an empty one
                // sends it with the empty string.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after loading returns, because a cancel can arrive from the main thread
                // at any point during the load; an expander left cancelled by an earlier EXPAND
                // also counts.
                if (cancelled || ((store != null) && store.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(
                                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME,
                                filename);
                        broadcastIntent.putExtra(
                                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                                    INTENT_EXTRA_PLAYLIST_MANAGER_NAME_STATUS,
                            status.name());
                    broadcastIntent.putExtra(
                                    INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist of an earlier LOAD or EXPAND; without one it
                // fails at once and reports no playlist id.
                final Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;

                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four arrays read below.
                filesResId = intent.getIntExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME);
                // A null filename passes this test: with the flag set, the expanded playlist is
                // still broadcast, then savePlaylist rejects the name and reports ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                INTENT_EXTRA_PLAYLIST_MANAGER_NAME_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                    return;
                } else if (originalPlaylist != null) {
                    res = getResources();
                    if (res != null) {
                        // The new builder starts from the original id and title; the other copied
                        // settings follow below.
                        expander = new Playlist.PlaylistBuilder(
                                originalPlaylist.id,
                                originalPlaylist.title);
                        if (expander != null) {
                            filenames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // Carry the original playlist's settings over to the expanded one.
                            expander.description = originalPlaylist.description;
                            expander.author = originalPlaylist.author;
                            expander.category = originalPlaylist.category;
                            expander.artwork = originalPlaylist.artwork;

                            playlist = expander.
                                    addTracks(filenames, titles, descriptions, trackTypes).
                                    build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked after build because a cancel may arrive while tracks are added; the
                // original id is reported since the expanded playlist is discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // Order is status, service notification, current playlist, broadcast, then the
                    // optional save, whose own status then replaces EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(
                                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null for cancelled, failed, stale or missing files; the reason is left in status,
     * except a cancelled load, which leaves LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSecs) {
        Playlist playlist = null;
        long playlistAge;

        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // Taken before reading, so the age is measured against the moment the load
                // started.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled()) {
                    playlist = null;
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With a one-day limit, a timestamp one hour back gives age 3600000 and counts
                    // as FRESH, one two days back gives 172800000 and is STALE, and a future
                    // timestamp gives a negative age, also STALE.
                    playlistAge = now - store.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAgeMilliSecs <= 0L) || ((playlistAge >= 0L) &&
                            (playlistAge <= maxAgeMilliSecs))) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about fresh playlists, before the caller
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces the field so a CANCEL can reach this save, while onDestroy
            // leaves it alone because the status is SAVING.
            store = new Playlist.PlaylistStore(playlist);

            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                                INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME,
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the shared error path below, which every other outcome,
                // including invalid arguments and an IOException, reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is updated first, then persisted; commit writes synchronously, so a getStatus
        // call right after sees the new value.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(
                                SHARED_PREFERENCES_KEY_PLAYLIST_MANAGER_NAME_STATUS,
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so code holding only a context can check
     * progress; returns UNKNOWN when no status was ever recorded.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(
                SHARED_PREFERENCES_KEY_PLAYLIST_MANAGER_NAME_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(
                            SHARED_PREFERENCES_KEY_PLAYLIST_MANAGER_NAME_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while an expansion is recorded as running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A zero maximum age makes loadPlaylist accept the saved playlist however old it is.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio431148_PlaylistManager.class);
        intent.putExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME,
                filename);
        intent.putExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * The status extra is taken from the status field, so every caller sets the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_NAME_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                        INTENT_EXTRA_PLAYLIST_MANAGER_NAME_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                            INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                            INTENT_EXTRA_PLAYLIST_MANAGER_NAME_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name below begins with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String CLASS_NAME =
            "com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager";
    private static final String ACTION_PREFIX = CLASS_NAME + ".";
    /**
     * Status is persisted in a preferences file named after CLASS_NAME.
     */
    private static final String PREFERENCES_NAME = CLASS_NAME;

    private static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";

    /**
     * Result broadcasts go out through LocalBroadcastManager under these names, each with the
     * default category added.
     */
    private static final String BROADCAST_PREFIX = CLASS_NAME + ".broadcast.";

    private static final String ACTION_PLAYLIST_MANAGER_NAME_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras use their own prefix, not CLASS_NAME, so senders and receivers must use these
     * constants rather than build the keys.
     */
    private static final String EXTRA_PREFIX =
            "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.";

    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_NAME_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key of the persisted status inside the PREFERENCES_NAME file, holding a PlaylistStatus name.
     */
    private static final String SHARED_PREFERENCES_KEY_PLAYLIST_MANAGER_NAME_STATUS = "STATUS";

    /**
     * Default maximum playlist age for LOAD: 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
}
