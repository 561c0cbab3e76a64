package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts
 * the results locally. The current status is kept in the preferences.
 */
public class Audio431123_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/// Intent actions
	private static final String INTENT_ACTION_PREFIX = "com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.";		
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
		
	/// Broadcast actions		
	public static final String BROADCAST_INTENT_ACTION_PREFIX =  INTENT_ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_INTENT_ACTION_PREFIX + "ERROR";		

	// Intent extra keys
	private static final String EXTRA_KEY_PREFIX = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.";
	
	public static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	public static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";	
	public static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";

	// Name of the preferences file holding the status
	private static final String PREFERENCES_NAME = "com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager";

	// Preference key for the status
	public static final String ACTION_PREFERENCE_KEY = "STATUS";

	/**
	 * Returns the intent action prefix (prevents this constant from having
	 * to be private)
	 * @return String intent action prefix
	 */
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	/**
	 * Audio431123_PlaylistManager constructor
	 */
	public Audio431123_PlaylistManager() {
		super("Audio431123_PlaylistManager");
	}

	/**
	 * Set the currently loaded playlist in a static variable
	 * @param playlist Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio431123_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Retrieve the currently loaded playlist from a static variable
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio431123_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);		
	}	
	
	@Override
	public void onDestroy() {
		// Ensure that we cancel any load, expanding and saving operations
		if ((this.status != PlaylistStatus.SAVING) &&
				this.store != null &&
				(store.isLoading() || store.isSaving())) {
			// This flag change should trigger a cancel of the store
			this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}		
				
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled.
		if (intent != null && Audio431123_PlaylistManager.INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			// This flag change should trigger a cancel of the store
			if (this.store != null) {
				this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}

			if (this.builder != null) {
				this.builder.cancel();
			}

			stopSelf();
		}
		
		// The cancel intent is still passed on, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Intents are handled one at a time on the worker thread, in arrival order.
			if (Audio431123_PlaylistManager.INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = intent.getStringExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Audio431123_PlaylistManager.EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Filename is mandatory
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylistFile(filename, maxAgeMillisecs);
				} else {
					// A null or empty filename gives ERROR_LOADING, and the error broadcast then
					// carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If loading was cancelled, report an error instead of the result
				if (this.cancelled ||
						(this.store != null && this.store.isCancelled()) ||
						(this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Broadcast that the playlist was loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio431123_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						// The static playlist is set before the broadcast so receivers can read it
						// through getCurrentPlaylist.
						Audio431123_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME, filename);
						broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast that a fresh playlist wasn't loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio431123_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_STATUS, status.name());
					broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME, filename);		
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (Audio431123_PlaylistManager.INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				if (Audio431123_PlaylistManager.currentPlaylist != null) {	
					// Save the current playlist's ID in case it is needed
					// after expanding
					String playlistId = Audio431123_PlaylistManager.currentPlaylist.id;
					
					
					// All four ids must name string array resources. The default of 0 is not a
					// valid resource id.
					int filesResId = intent.getIntExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILES_RES_ID, 0);	
					int titlesResId = intent.getIntExtra(Audio431123_PlaylistManager.EXTRA_KEY_TITLES_RES_ID, 0);	
					int descriptionsResId = intent.getIntExtra(Audio431123_PlaylistManager.EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);	
					int trackTypesResId = intent.getIntExtra(Audio431123_PlaylistManager.EXTRA_KEY_TRACK_TYPES_RES_ID, 0);	
					String filename = intent.getStringExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME);
					// A null filename still passes this check. savePlaylistFile then reports
					// ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) &&
							intent.getBooleanExtra(Audio431123_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

					// If the expanding was cancelled, report it
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, Audio431123_PlaylistManager.currentPlaylist.id);
						return;
					} else if (Audio431123_PlaylistManager.currentPlaylist != null) {
						// Add the songs
						// Copy the playlist and set the file resources
						Resources res = getResources();

						if (res != null) {
							this.builder = new Playlist.PlaylistBuilder(Audio431123_PlaylistManager.currentPlaylist.id, Audio431123_PlaylistManager.currentPlaylist.title);

							if (this.builder != null) {								
								String filesArray[] = res.getStringArray(filesResId); 
								String titlesArray[] = res.getStringArray(titlesResId); 
								String descriptionsArray[] = res.getStringArray(descriptionsResId); 
								String trackTypesArray[] = res.getStringArray(trackTypesResId); 

								this.builder.description = Audio431123_PlaylistManager.currentPlaylist.description;
								this.builder.author = Audio431123_PlaylistManager.currentPlaylist.author;
								this.builder.category = Audio431123_PlaylistManager.currentPlaylist.category;
								this.builder.artwork = Audio431123_PlaylistManager.currentPlaylist.artwork;

								playlist = this.builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}

						}
					}

					// If expanding was cancelled, don't return the result
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast that the playlist was expanded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio431123_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Set before the broadcast so receivers see the expanded playlist.
							Audio431123_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Save the playlist if requested
						if (shouldSave) {
							// Runs after the expanded broadcast. The status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylistFile(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio431123_PlaylistManager.INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist
				savePlaylistFile(Audio431123_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME));
			} else if (Audio431123_PlaylistManager.INTENT_ACTION_CANCEL.equals(action)) {
				// Nothing to do here; onStartCommand handles this command
			} 
		}
	}

	/**
	 * Loads the playlist from disk and returns it.
	 * @param filename String name of the file in files
	 * @param maxAgeMillisecs Maximum age in milliseconds of a playlist file.
	 * If greater than 0, any older file will not be loaded.
	 * @return The loaded playlist or null if none was loaded
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		// A new store is made for each load so that cancel requests target the one in use.
		this.store = new Playlist.PlaylistStore();
		Playlist playlist = null;
		
		if (this.store != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				this.store.load(this, filename);
				
				// A cancelled load leaves the status at LOADING and returns null; a failed one gives
				// ERROR_LOADING.
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					long ageMillisecs = currentTime - this.store.timestamp;

					// maxAgeMillisecs of 0 or less disables the check. A negative age counts as
					// stale. Example: a maximum of 86,400,000 and a file 25 hours old (90,000,000
					// ms) give STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {		
						// Load the playlist
						playlist = this.store.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 	
		}
		
		return playlist;
	}

	/**
	 * Saves the playlist to disk.
	 * @param playlist Playlist to store
	 * @param filename String name of the file in files 
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(playlist);

			if (this.store != null) {
				try {
					this.store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that the playlist was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio431123_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {	
					e.printStackTrace();
				}
			}
		}
		
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} 
	
	
	/**
	 * Sets the private status and stores it in the preferences
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(Audio431123_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio431123_PlaylistManager.ACTION_PREFERENCE_KEY, status.name());
				// commit writes synchronously, so a later getStatus from another component sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the status from the Audio431123_PlaylistManager preferences file
	 * @param ctx A Context object used to access the preferences
	 * @return Status The status found in preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(Audio431123_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio431123_PlaylistManager.ACTION_PREFERENCE_KEY)) {
			// Stored values always come from status.name(), so valueOf finds a matching constant.
			status = PlaylistStatus.valueOf(prefs.getString(Audio431123_PlaylistManager.ACTION_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns true if the Audio431123_PlaylistManager preference has the EXPANDING status.
	 * @param ctx A Context object used to access the preferences
	 * @return boolean true if the Audio431123_PlaylistManager status is PlaylistStatus.EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Audio431123_PlaylistManager preference has the LOADING or EXPANDING status.
	 * @param ctx A Context object used to access the preferences
	 * @return boolean true if the Audio431123_PlaylistManager status is LOADING, or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Audio431123_PlaylistManager preference has the SAVING or EXPANDING status.
	 * @param ctx A Context object used to access the preferences
	 * @return boolean true if the Audio431123_PlaylistManager status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent for a LOAD of the playlist, without the option
	 * to expand and save it
	 * @param ctx Context to create the intent for
	 * @param filename String name of file to load
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadPlaylistIntent = new Intent(Audio431123_PlaylistManager.INTENT_ACTION_LOAD, null, ctx, Audio431123_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME, filename);
		// 0 disables the maximum age check
		loadPlaylistIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}
	
	
	/**
	 * Broadcasts an error message with the current status
	 * @param filename String name of the file encountering an error, if any
	 * @param includePlaylistId String ID of the playlist that was being loaded or expanded, or
	 * null if none
	 */
	private void broadcastError(String filename, String includePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio431123_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status most recently passed to setStatus.
		broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_STATUS, this.status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_FILENAME, filename);		
		}
		
		if (includePlaylistId != null) {
			broadcastIntent.putExtra(Audio431123_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, includePlaylistId);
		}
		
		this.broadcaster.sendBroadcast(broadcastIntent);
	} 
}
