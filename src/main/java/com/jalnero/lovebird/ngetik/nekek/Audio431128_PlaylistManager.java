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

/*
 * the PlaylistManager is an Intent-based service that handles saving, loading 
 * and expansion of playlist data in a background thread. PlaylistManager can be given an Intent
 * specifying a playlist filename. The action PlaylistManager.action.LOAD will
 * deserialize the playlist data from that file into an internal Playlist object.
 * PlaylistManager.action.EXPAND builds the full playlist from the string-array resources
 * given in the Intent. PlaylistManager.action.SAVE saves the playlist to the specified file.
 * Loading and expansion can be cancelled by the PlaylistManager.action.CANCEL.
 * For now there is only one playlist object that persists even when all activities are destroyed,
 * loadedPlaylist. The same can be said for the PlaylistManager's status that is saved in
 * SharePreferences.
 */
public class Audio431128_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, but the extras use a different one, so always go
	 * through these constants rather than building the strings.
	 */
	private static final String ACTION_PREFIX = "com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String SHARED_PREFS_NAME = "com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR= ACTION_PREFIX + "broadcast.ERROR";
	private static final String CATEGORY = "android.intent.category.DEFAULT";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	// there is only one loaded playlist holding a reference that stays alive even when service is destroyed 
	private static Playlist loadedPlaylist;
	
	public Audio431128_PlaylistManager() {
		super("Audio431128_PlaylistManager");
	}
	
	/**
	 * The playlist is static, so it is shared by every service instance. broadcastPlaylist and
	 * broadcastExpanded set it.
	 */
	static void setCurrentPlaylist(Playlist _playlist) {
		loadedPlaylist = _playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * before destroying, cancel any loading (unless a save is running) and any expanding
		 * that is still in progress
		 */
		if (status != PlaylistStatus.SAVING) {
			// Only a store that is still loading or saving is marked cancelled.
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		/*
		 * onHandleIntent runs the queued intents one after another on a worker thread,
		 * so a cancel request is handled here as soon as it arrives
		 */
		if (_intent != null) {
			String action = _intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is never reset, so once it is set, every later LOAD or EXPAND handled
				// by this same instance reports cancellation.
				cancelled = true;
				// if there's a loader, tell it to stop loading
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				// if there's an expander, tell it to stop expanding
				if (expander != null)
					expander.cancel();
				// service is done
				this.stopSelf();
			}
		}
		
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(_intent, _flags, _startId);
	}
	
	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent != null) {
			/*
			 * we decided what to do based on the action
			 */
			String action = _intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/*
				 * load raw playlist from file
				 */
				setStatus(PlaylistStatus.LOADING);
				String filename = _intent.getStringExtra(EXTRA_FILENAME);
				// default maxAgeMillisecs is one day
				long maxAgeMillisecs = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancelled expander left from an earlier EXPAND also makes this load report
				// cancellation, even if the file was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null) {
					this.broadcastPlaylist(playlist, filename);
				} else
					this.broadcastFailure(filename);
			} else if (ACTION_EXPAND.equals(action)) {
				/*
				 * expand playlist built from raw playlist file
				 */
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist, so a LOAD must have succeeded first.
				Playlist rawPlaylist = loadedPlaylist;
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// The id is taken up front so that cancellation and error broadcasts can name the
				// target playlist.
				String targetPlaylistId = rawPlaylist.id;
				// All four resource ids must be supplied. With the default 0, getStringArray
				// throws Resources.NotFoundException.
				int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = _intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, rawPlaylist.id);
					return;
				} else if (rawPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// A new builder is made for each EXPAND and kept in the field, so CANCEL
						// and onDestroy can reach it.
						this.expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.title);
						if (this.expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles [] = resources.getStringArray(titlesResId);
							String descriptions [] = resources.getStringArray(descriptionsResId);
							String trackTypes [] = resources.getStringArray(trackTypesResId);
							// inherit certain properties
							this.expander.description = rawPlaylist.description;
							this.expander.category = rawPlaylist.category;
							this.expander.author = rawPlaylist.author;
							this.expander.artwork = rawPlaylist.artwork;
							playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// if the expander was cancelled, the service has been stopped
				// and only the cancellation is reported
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist becomes the static playlist in broadcastExpanded.
					AudioService.onPlaylistExpanded(playlist);
                    this.broadcastExpanded(playlist);
                    // Saving after the broadcast means listeners get EXPANDED before SAVED or
                    // ERROR.
                    if (saveAfterExpanding) {
                    	this.savePlaylist(playlist, filename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, targetPlaylistId);
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				/*
				 * Save the expanded playlist
				 */
				setStatus(PlaylistStatus.SAVING);
				// the extended info playlist
				Playlist playlist = loadedPlaylist;
				// SAVE writes whatever playlist is held statically at this moment. If there is
				// none, ERROR_SAVING is broadcast.
				String filename = _intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/*
	 * load the playlist data from filename. a playlist older than _maxAgeMillisecs
	 * (when that is positive) is reported as stale and not returned
	 */
	private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs) {
		// load playlist
		Playlist playlist = null;
		// The loader is kept in the field so CANCEL and onDestroy can mark this load as cancelled.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// now is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, _filename);
				
				// A cancelled or failed load returns null without checking the age or touching the
				// static playlist; a failed one gives ERROR_LOADING.
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// For example, with now at 100,000,000 and a timestamp of 10,000,000, the age is
				// 90,000,000, which is over the one-day 86,400,000, so the status is STALE. A
				// timestamp in the future gives a negative age and is stale too. A maximum of 0 or
				// less skips the check.
				long age = now - loader.timestamp;
				if (_maxAgeMillisecs > 0 && (age < 0 || age > _maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist _playlist, String _filename) {
		if (_playlist == null || _filename == null || "".equals(_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(_filename, null);
		} else if (_playlist != null) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by a store wrapping this playlist, so cancel and onDestroy
			// act on this save. onDestroy leaves it running while status is SAVING.
			this.loader = new Playlist.PlaylistStore(_playlist);
			if (loader != null) {
				try {
					loader.save(this, _filename);
					setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(_filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(_filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylist(Playlist _playlist, String _filename) {
		if (_playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(CATEGORY);
			// The static playlist is stored before the broadcast is sent, so a receiver calling
			// getCurrentPlaylist() already sees it.
			Audio431128_PlaylistManager.setCurrentPlaylist(_playlist);
			intent.putExtra(Audio431128_PlaylistManager.EXTRA_FILENAME, _filename);
			intent.putExtra(Audio431128_PlaylistManager.EXTRA_PLAYLIST_ID, _playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist _playlist) {
		if (_playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(CATEGORY);
			// This replaces the raw playlist, so a later EXPAND starts from this expanded one.
			Audio431128_PlaylistManager.setCurrentPlaylist(_playlist);
			intent.putExtra(Audio431128_PlaylistManager.EXTRA_PLAYLIST_ID, _playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String _filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY);
		intent.putExtra(Audio431128_PlaylistManager.EXTRA_FILENAME, _filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastFailure(String _filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(CATEGORY);
		// The status is sent by name, so receivers can turn it back into a value with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, _filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String _filename, String _playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (_filename != null)
			intent.putExtra(EXTRA_FILENAME, _filename);
		if (_playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus _status) {
		this.status = _status;
    	SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(SHARED_PREFS_STATUS_KEY, _status.name());
	    		// commit() writes synchronously, so getStatus called elsewhere after this returns
	    		// sees the new value.
	    		editor.commit();
	    	}
    	}
    }

    static PlaylistStatus getStatus(ContextWrapper context) {   
	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// instantiate the preferences
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY))
    		status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));	    	
		return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
   
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
   
    static Intent createLoadIntent(Context context, String filename) {
    	// This is an explicit intent aimed at this service class.
    	Intent intent = new Intent (ACTION_LOAD, null, context, Audio431128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// default age is 0, i.e. no restriction on age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
