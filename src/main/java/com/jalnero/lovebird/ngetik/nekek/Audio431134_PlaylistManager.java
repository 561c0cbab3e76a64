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
 * An IntentService, so LOAD, EXPAND and SAVE run one at a time on its worker thread. The status is
 * also written to shared preferences so it can be read when no instance exists.
 */
public class Audio431134_PlaylistManager extends IntentService {

	/**
	 * These four are volatile because onStartCommand() and onDestroy() read or change them on the
	 * main thread while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
    /**
     * Static, so the playlist outlives each service instance. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Static method to set the "current playlist".
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio431134_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Static method to return the "current playlist".
	 * 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    public Audio431134_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio431134_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Set before any intent is handled; every broadcast in this class depends on it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Overriden so that if the service is destroyed whilst loading or
     * expanding the playlist, the running work is cancelled.
     */
    @Override
    public void onDestroy() {
    	
    	// A running load is left alone only while we are saving.
    	if(status != PlaylistStatus.SAVING) {
    		// Only a store that is still loading or saving is marked cancelled. While
    		// saving, playlistStore is the store doing the save, so the save is left to finish.
    		if(playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
    			playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    		}
    	}
    	if(expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	// Always allow parent implementation to finish
		super.onDestroy();
    }
    
    /**
     * Overridden so that after an Intent is delivered via
     * startService(), if we see that the Intent contains
     * the CANCEL action, then we handle it immediately on
     * the UI thread, rather than posting it to the worker
     * thread to be handled after any pending LOAD or EXPAND
     * request has completed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			if(playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// stopSelf() stops the service even if intents are still queued; onDestroy() then
			// cancels any expander still running.
			stopSelf();
        }
        // The CANCEL intent still goes to the worker queue, where onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of zero
                // or less turns the staleness check off.
                final long maxAgeMillisecs = intent
                		.getLongExtra(
                				EXTRA_MAX_AGE_MILLISECS, 
                				(24L * 60 * 60 * 1000)); //default is 24 hours

                // A null or empty filename fails with ERROR_LOADING without touching storage.
                if((filename != null) && !"".equals(filename)) {
                	
	                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                
	                // Checked after loading, because a cancel can arrive on the main thread
	                // mid-load. A playlist loaded by then is dropped, and currentPlaylist is not
	                // replaced.
	                if(cancelled || 
	                   (playlistStore != null && playlistStore.isCancelled()) ||
	                   (expander != null && expander.isCancelled()) ) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		                return;
	                }
	                
	                if(playlist != null) {
	                	
	                	// Notify listeners that we've successfully loaded playlist
	                	Intent bcIntent = broadcastSuccessfullyLoadedPlaylist(playlist, filename);
	                	if(bcIntent != null) {
	    					broadcaster.sendBroadcast(bcIntent);
	                	}
	                	
	                	return;
	                }
                }
                else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
                }

                // Failed to load playlist
                // so broadcast error message describing problem
	            Intent bcIntent = new Intent();
	        	bcIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
	        	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	bcIntent.putExtra(EXTRA_STATUS, status.name());
	        	bcIntent.putExtra(EXTRA_FILENAME, filename);
	        	broadcaster.sendBroadcast(bcIntent);
	        	
    			return;
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist() cannot change which playlist is
                // expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                if(loadedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String maybeInvalidPlaylistId = loadedPlaylist.id; // Playlist ID that reported a problem, if any
                Playlist expandedPlaylist = null;
                
                // All four ids must name string-array resources. A missing extra leaves 0, which
                // getStringArray() rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test, and savePlaylist() then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false :
                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if(cancelled) {
                	expandedPlaylist = null;
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, loadedPlaylist.id);
	                return;
                }
                else {
	                if(loadedPlaylist != null) {
	                	final Resources r = getResources();
	                	
		                if(r != null) {
		                	
		                	// Held in a field so onStartCommand() and onDestroy() can cancel it
		                	// from the main thread.
		                	expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
		                	
		    				if(expander != null) {
		    					
				                String[] filenameUrlPairs = r.getStringArray(filesResId);
				                String[] titles           = r.getStringArray(titlesResId);
				                String[] descriptions     = r.getStringArray(descriptionsResId);
				                String[] trackTypes       = r.getStringArray(trackTypesResId);
		                	
			                	// The playlist's details are copied so the expanded playlist
			                	// keeps the same description, author, category and artwork.
			                	expander.description=loadedPlaylist.description;
			                	expander.author=loadedPlaylist.author;
			                	expander.category=loadedPlaylist.category;
			                	expander.artwork=loadedPlaylist.artwork;
					
			                	expandedPlaylist = expander
			                			.addTracks(filenameUrlPairs, titles, descriptions, trackTypes)
			                			.build();
			                }
			            }
	            	}
	            }
                // Checked after build(), because a cancel can arrive during addTracks() or build();
                // the expanded result is then discarded.
                if((expander != null) && expander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, maybeInvalidPlaylistId);
	        		return;
                }
                
                if(expandedPlaylist != null) {
                
	                setStatus(PlaylistStatus.EXPANDED);
	                // currentPlaylist is replaced by the next call.
	                AudioService.onPlaylistExpanded(expandedPlaylist);
	
	                // Notify listeners that we've successfully expanded playlist
	            	Intent bcIntent = broadcastSuccessfullyExpandedPlaylist(expandedPlaylist);
	            	if(bcIntent != null) {
	                	broadcaster.sendBroadcast(bcIntent);
	            	}

	            	// Save playlist
	                if(saveAfterExpanding) {
		            	// savePlaylist() sets SAVING, then SAVED or ERROR_SAVING, and sends its
		            	// own broadcast after the EXPANDED one.
		            	savePlaylist(expandedPlaylist, filename);
	    				return;
	                }

                }
                else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, maybeInvalidPlaylistId);
	        		return;
                }
                
                return;
            } 
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds when this intent is handled; null yields
                // ERROR_SAVING.
                savePlaylist(
                		Audio431134_PlaylistManager.currentPlaylist,
                		intent.getStringExtra(EXTRA_FILENAME));
                
                return;
            } 
            else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }
    
    /**
     * Loads the playlist stored in internal storage under the given filename.
     * @param filename - internal storage location of the playlist file
     * @param maxAgeMillisecs - if greater than zero, this is the MAX AGE the
     * locally stored playlist can be (relative to current time), before it is
     * considered stale.
     * @return the successfully loaded {@link Playlist}, or null if
     * it failed to load or was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        
    	// Stays null on cancel, failure, staleness or an exception.
    	Playlist loadedPlaylist = null;
    	
    	try {
        	
        	playlistStore = new Playlist.PlaylistStore();
    		if(playlistStore == null) {
    			return null;
    		}
    		
    		// Taken before load(), so the time spent loading does not count toward the age.
    		final long now = System.currentTimeMillis(); 
    		playlistStore.load(this,filename);
	    	if(playlistStore.isCancelled()) {
	    		return null;
	    	}
	    	
	    	if(playlistStore.hasFailed()) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		return null;
	    	}
	    	
	    	// Example: now = 100,000 and timestamp = 40,000 give an age of 60,000 ms, which is
	    	// fresh under the 86,400,000 default.
	    	final long ageMillisecs = now - playlistStore.timestamp;
			if(maxAgeMillisecs > 0) {
				// A negative age (timestamp in the future) counts as stale. An age equal to the
				// limit still counts as fresh.
				if((ageMillisecs < 0) ||
					(maxAgeMillisecs < ageMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

	    	loadedPlaylist = playlistStore.toPlaylist(this);
	    	
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent() checks for a cancel, so it is notified
			// even when the load is then reported as cancelled.
			AudioService.onPlaylistLoaded(loadedPlaylist);
    		
		} 
    	catch (FileNotFoundException e) {
    		// This catch must stay before IOException, because FileNotFoundException is a subclass
    		// of it.
    		setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
    }

    /**
     * Saves the given playlist to internal storage under the given filename.
     */
    private void savePlaylist(Playlist playlistToSave, final String filename) {
    	
    	if(playlistToSave == null) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
    		return;
    	}
    	
    	if((filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
		
    	// Replaces the field so onDestroy() sees the saving store. The SAVING status stops
    	// onDestroy() from cancelling it.
    	playlistStore = new Playlist.PlaylistStore(playlistToSave);
		if(playlistStore != null) {
	    	try {
        		
				playlistStore.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
	            
				// Notify listeners that we've successfully saved playlist
	        	Intent bcIntent = new Intent();
	        	bcIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
	        	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	bcIntent.putExtra(EXTRA_FILENAME, filename);
	        	broadcaster.sendBroadcast(bcIntent);
	        	return;
	        	
			} 
	    	catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
		// Reached only when the store is null or save() threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    
    /**
     * Sets the current operational status of this {@link Audio431134_PlaylistManager}
     * instance and stores it in shared preferences, so that consumers can get
     * a snapshot of {@code Audio431134_PlaylistManager}'s status.
     */
    private void setStatus(PlaylistStatus s) {
    	// The field is set first because broadcastError() reads it. commit() writes synchronously,
    	// so getStatus() in another component sees the value once this returns.
    	status = s;
    	final SharedPreferences myPrefs = getSharedPreferences(
    			"com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if(myPrefs != null) {
    		final SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        	if(myPrefsEditor != null) {
    			myPrefsEditor.putString("STATUS", s.name());
        		myPrefsEditor.commit();
        	}
    	}
    }

    /**
     * Returns the last known status of {@code Audio431134_PlaylistManager},
     * which is retrieved from shared preferences so that it is
     * available even if the service doesn't exist in memory.
     */
    static PlaylistStatus getStatus(ContextWrapper myContext) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences myPrefs = myContext.getSharedPreferences(
    			"com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if(myPrefs != null) {
    		if(myPrefs.contains("STATUS")) {
    			// valueOf() throws IllegalArgumentException for an unknown name, so renaming a
    			// PlaylistStatus constant breaks reading a value stored under the old name.
    			result = PlaylistStatus.valueOf(
    					myPrefs.getString("STATUS", 
    							PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return result;
    }

    /**
     * Returns true if {@code Audio431134_PlaylistManager} is in the process of
     * expanding the loaded playlist.
     */
    static boolean isExpanding(ContextWrapper myContext) {
    	// Reflects the last stored status, which stays EXPANDING if the process ended
    	// mid-expansion.
    	return (getStatus(myContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if {@code Audio431134_PlaylistManager} is in the process of
     * loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper myContext) {
    	PlaylistStatus s = getStatus(myContext);
    	return (
    			(s == PlaylistStatus.LOADING) ||
    			(s == PlaylistStatus.EXPANDING)
    			);
    }

    /**
     * Returns true if {@code Audio431134_PlaylistManager} is in the process of
     * saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper myContext) {
    	PlaylistStatus s = getStatus(myContext);
    	return (
    			(s == PlaylistStatus.SAVING) ||
    			(s == PlaylistStatus.EXPANDING)
    			);
    }

    /**
     * A max age of 0 turns the staleness check off, so the file loads whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio431134_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Sends a local broadcast containing the error details about the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
    	
    	// Sends the current status field, so setStatus() must be called before this.
    	Intent bcIntent = new Intent();
    	bcIntent.setAction(BC_ACTION_ERROR);
    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bcIntent.putExtra(EXTRA_STATUS, status.name());
	    if(filename != null) {
	    	bcIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if(playlistId != null) {
	    	bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
    	broadcaster.sendBroadcast(bcIntent);
	}

    /**
     * Makes the expanded playlist the current one and builds the
     * broadcast announcing it.
     * @return the intent to broadcast, or null if there is no playlist
     */
    private Intent broadcastSuccessfullyExpandedPlaylist(
    		final Playlist expandedPlaylist) {
    	
        if(expandedPlaylist == null) {
			return null;
        }
        
    	Intent bcIntent = new Intent();
    	bcIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		// Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist() get the
		// new playlist.
		Audio431134_PlaylistManager.currentPlaylist = expandedPlaylist;
		bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

        return bcIntent;
    }
    

    /**
     * Makes the loaded playlist the current one and builds the
     * broadcast announcing it.
     * @return the intent to broadcast, or null if there is no playlist
     */
    private Intent broadcastSuccessfullyLoadedPlaylist(
    		final Playlist loadedPlaylist, final String filename) {
    	
        if(loadedPlaylist == null) {
			return null;
        }
        
    	Intent bcIntent = new Intent();
    	bcIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
    	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		// Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist() get the
		// new playlist.
		Audio431134_PlaylistManager.currentPlaylist = loadedPlaylist;
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		bcIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

        return bcIntent;
    }
    
	/**
	 * The action constants start with this prefix. The EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.";
	}
	
	/**
	 * Load the playlist stored under {@code EXTRA_FILENAME}, unless it is
	 * older than {@code EXTRA_MAX_AGE_MILLISECS}.
	 */
    private static final String ACTION_LOAD = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
        
	/**
	 * Cancel any outstanding {@code load} or {@code expand} command.
	 */
    private static final String ACTION_CANCEL = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.CANCEL";
	
	/**
	 * Save the current playlist to the file given in {@code EXTRA_FILENAME}.
	 */
    private static final String ACTION_SAVE = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.SAVE";

	/**
	 * Expand the current {@link Playlist} from the string-array resources
	 * given in the extras, then send a broadcast indicating success or
	 * failure. If {@code EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded
	 * playlist is saved to {@code EXTRA_FILENAME} afterwards.
	 */
    private static final String ACTION_EXPAND = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * - the status of the {@link Audio431134_PlaylistManager}, sent in the
	 * NOT_LOADED and ERROR broadcast intents.
	 */
    private static final String EXTRA_STATUS = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS";

	/**
	 * - the id of the playlist, in case it is needed
	 */
    private static final String EXTRA_PLAYLIST_ID = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Indicates the playlist has been successfully loaded, but not necessarily expanded.
	 * Includes the filename and the playlist id.
	 */
    private static final String BC_ACTION_PLAYLIST_LOADED = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
	/**
	 * Indicates a playlist has been expanded.
	 * Includes the playlist id.
	 */
    private static final String BC_ACTION_PLAYLIST_EXPANDED = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
	 * Indicates a playlist was not successfully loaded.
	 * Includes the filename and the {@link PlaylistStatus} state.
	 */
    private static final String BC_ACTION_PLAYLIST_NOT_LOADED = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
	 * Indicates a playlist has been successfully saved to the filename.
	 * Includes the filename.
	 */
    private static final String BC_ACTION_PLAYLIST_SAVED = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
	 * Indicates an error occurred during one of the {@link Audio431134_PlaylistManager} actions.
	 * Includes the {@link PlaylistStatus} state, and the filename and playlist id if set.
	 */
    private static final String BC_ACTION_ERROR = "com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.ERROR";
}
