/*
 * Handles three kinds of playlist request. Load reads a saved PlaylistStore and accepts it only if
 * it is fresh enough. Expand rebuilds the current playlist with tracks from four string-array
 * resources. Save writes the current playlist to a file. The static currentPlaylist carries a
 * playlist from load to expand to save, across service instances. Cancel requests are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker thread checks after
 * each long step. Callers get a load request from createLoadIntent and listen for the broadcast
 * actions, which carry the filename, playlist id or status as extras.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Results go
 * out as local broadcasts. Each status change is also written to SharedPreferences so that
 * getStatus can report it from other components.
 */
public class Audio431132_PlaylistManager extends IntentService {

	// Broadcast receiver actions (for the manager to notify the calling service or activity)
	public static String getActionPrefix() {
		// Shared by every request and broadcast action below, so receivers must match the full
		// prefixed string.
		return "com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.";
	}
	
	/**
	 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are run in onHandleIntent; ACTION_CANCEL is acted
	 * on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; a load request without it defaults to 86400000 ms, one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Public so receivers can read the playlist id from LOADED, EXPANDED and ERROR broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the PlaylistStatus name, so receivers can rebuild the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Preferences file that holds the last status, so components outside this service can read it
	 * through getStatus.
	 */
	private static final String PREFS_NAME = "com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	// The most recently loaded or expanded Playlist, shared across service instances.
	private static Playlist currentPlaylist = null;
	
	private volatile boolean cancelled; // set by another thread to indicate cancellation
	
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast report this
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio431132_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audio431132_PlaylistManager");
	}

	/**
	 * Static, so a playlist set here is seen by later service instances in the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio431132_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio431132_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the status is SAVING, running store work is cancelled.
		// Running builder work is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// While a save is running, the store is left alone so the file write can finish after
			// the service is destroyed.
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// running work at once instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any builder that is still pending.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued here for onHandleIntent, which ignores
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// For a missing extra this is one day; createLoadIntent sends 0 instead, which accepts
			// a playlist of any age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename gives ERROR_LOADING without touching the store.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked only after loadPlaylist returns. Cancellation from the flag, the store
				// or a builder left from earlier work all report CANCELLED_LOADING, even if a
				// playlist was read.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist returns non-null only in the FRESH case.
				if (playlist != null) {
					if (playlist != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						Audio431132_PlaylistManager.currentPlaylist = playlist;
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
				} else {
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING, as set in loadPlaylist.
					Intent bintent = new Intent();
					bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}		
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The playlist to expand is the current playlist.
			Playlist playlist = currentPlaylist;
			Playlist playlistExpanded;
			if (playlist != null) {
				String playlistId = playlist.id;
				// The four resource ids must name string arrays of track data that addTracks reads
				// together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand;
				// A null filename still reads the flag. savePlaylist then rejects the null name
				// and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					saveAfterExpand = false;
				}
				// A cancel that arrived before this request started stops it before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlistExpanded = null;
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The builder starts from the current playlist's id and title. Its other
						// metadata is copied below, so the expanded playlist keeps the original's
						// identity.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.source = playlist.source;
							playlistBuilder.category = playlist.category;
							playlistBuilder.artwork = playlist.artwork;
							playlistExpanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlistExpanded = null;
						}
					} else {
						playlistExpanded = null;
					}
				} else {
					playlistExpanded = null;
				}
				// The builder can be cancelled from the main thread while addTracks or build run;
				// a result built after cancelling is thrown away.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before any broadcast receiver does.
					AudioService.onPlaylistExpanded(playlistExpanded);
					if (playlistExpanded != null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio431132_PlaylistManager.currentPlaylist = playlistExpanded;
						bintent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcastManager.sendBroadcast(bintent);
					}
					// The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlistExpanded, filename);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Returns a playlist only when the store loaded, was not cancelled and passed the age check.
	 * Every other outcome leaves a status and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled()) {
					// Cancelled; don't use anything that was read.
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: now 100000, timestamp 40000 gives age 60000, which is FRESH under a
					// one-day limit. A timestamp later than now gives a negative age, which is
					// STALE unless maxAgeMillis is 0 or less.
					final long age = now - playlistStore.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// No saved playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				// An IOException other than FileNotFoundException counts as a load error; the
				// missing-file case is caught first.
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Any failure, including an IOException
	 * from save, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A store is built from the playlist and replaces any earlier store, so onDestroy sees
			// this save.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				// SAVED is written before the broadcast, so a receiver that calls getStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				Intent bintent = new Intent();
				bintent.setAction(ACTION_PLAYLIST_SAVED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bintent);
				success = true;
			} catch (IOException ex) {
				ex.printStackTrace();				
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads it right after most calls.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the status other components see; during expansion it is EXPANDING until a result or
	 * error status replaces it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a save or an expansion, which may be followed by a save, is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Only builds the intent; the caller must pass it to startService for it to run.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, 
				Audio431132_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of zero disables the age check when loading.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return serviceIntent;
	}
	
	/**
	 * Reports whatever status was set last, so every caller sets the failure or cancel status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(ACTION_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bintent);
	}
	
}
