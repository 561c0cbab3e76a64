/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and checks
 * its age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. Each outcome goes out as a local broadcast, and each status
 * change is also committed to shared preferences so other components can poll it through getStatus
 * and the is... helpers. The static currentPlaylist links the actions: LOAD and EXPAND replace it
 * on success, while EXPAND and SAVE read it, so EXPAND needs an earlier successful LOAD or
 * setCurrentPlaylist call.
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

public class Audio431138_PlaylistManager extends IntentService {
	
	/**
	 * The store used by the latest load or save. It is volatile because onStartCommand and
	 * onDestroy run on the main thread and read or flag it while onHandleIntent works on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever assigned true, so once CANCEL arrives it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any single service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio431138_PlaylistManager() {
		super("Audio431138_PlaylistManager"); 
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    @Override
    public void onCreate() {     
    	super.onCreate();
    	// Created here because every broadcast in onHandleIntent and its helpers goes through it,
    	// and onCreate runs before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	// Stop execution when a CANCEL action is received
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is matched here because onStartCommand runs on the main thread at once,
			// whereas onHandleIntent would queue it behind the job it is meant to stop.
			if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.CANCEL".equals(action)) { 
	    		cancelled = true;
	    		// Cancel loading and expanding...
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Calling stopSelf() with no start ID asks the service to stop even if other start
	    		// requests are still queued.
	    		stopSelf();
			}
		}
    	// The intent is still passed to super, so CANCEL is also queued and reaches the empty
    	// CANCEL branch in onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
		    if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.LOAD".equals(action)) { 
				 setStatus(PlaylistStatus.LOADING);
			     String filename = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME");
			     // With the extra absent the limit is 86400000 ms, which is 24 hours.
			     // createLoadIntent passes 0, which turns the age check off.
			     long maxAgeMillis = intent.getLongExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			     if ((filename == null) || ("".equals(filename))) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				     broadcastError(filename, null);
			     }
			     else {
				      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				      // Cancellation is tested before the null check because a cancelled load also
				      // returns null and should be reported as CANCELLED_LOADING, not as a missing
				      // playlist.
				      if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						 setStatus(PlaylistStatus.CANCELLED_LOADING);
					     broadcastError(filename, null);
				      }
				      else if (playlist == null) {
						 Intent broadcastIntent = new Intent();
						 broadcastIntent.setAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS", status.name());						 
						 broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", filename);						 
						 broadcastManager.sendBroadcast(broadcastIntent);
				      }
				      else {					    	  
						 if (playlist != null) {
							 Intent broadcastIntent = new Intent();
							 broadcastIntent.setAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_LOADED");
							 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 currentPlaylist = playlist;
							 broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", filename);						 
							 broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);						 
							 broadcastManager.sendBroadcast(broadcastIntent);
				      }
				   }
			   }
		   }
		   else if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.EXPAND".equals(action)) { 

			 setStatus(PlaylistStatus.EXPANDING);
			 // Get the current (unexpanded) Playlist; there must be one already loaded...
		     Playlist thisPlaylist = currentPlaylist;
		     if (thisPlaylist == null) {
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
				 return;
		     }
			 // ID to broadcast if expanding is cancelled or fails...
			 String id = thisPlaylist.id;
			 // Resource IDs of the string arrays from which to expand this Playlist...
		     int fileNamesIdsResourceId = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID", 0);
		     int titleIdsResourceId = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID", 0);
		     int descriptionIdsResourceId = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		     int trackTypeIdsResourceId = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			 // If saving after expanding is requested, the expanded PlayList will be saved using this filename...
			 String filename = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME");
			 // A null filename passes this test; savePlaylist then rejects it and reports
			 // ERROR_SAVING.
			 boolean saveAfterExpanding = !"".equals(filename) 
					 && intent.getBooleanExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    	 Playlist expandedPlaylist = null;
	    	 // Cancel requested?
			 if (cancelled) {
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, thisPlaylist.id);
				 return;
			 }
	    	 // Otherwise, get the string arrays of data with which to build the final Playlist...
			 else if (thisPlaylist != null) {
				 Resources resources = getResources(); 
				 if (resources != null) {
					 // Kept in the field rather than a local so CANCEL or onDestroy can cancel it
					 // while build is running.
					 this.expander = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.title);
					 if (this.expander != null) {
						 String[] fileNames = resources.getStringArray(fileNamesIdsResourceId);
						 String[] titles = resources.getStringArray(titleIdsResourceId);
						 String[] descriptions = resources.getStringArray(descriptionIdsResourceId);
						 String[] trackTypes = resources.getStringArray(trackTypeIdsResourceId);
						 // Set up the expander object...
						 expander.description = thisPlaylist.description;
						 expander.author = thisPlaylist.author;
						 expander.category = thisPlaylist.category;
						 expander.artwork = thisPlaylist.artwork;
							 
						 expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					 }
				 }
			 } 
			 // Check again if we cancelled...
		     if ((expander != null) && expander.isCancelled()) {
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, id);
		     }
		     // Check if we have got an expandedPlaylist...
		     else if (expandedPlaylist == null) {
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, id);
		     }	
			 else {
				 setStatus(PlaylistStatus.EXPANDED);			    		     
		    	 // OK, got the expanded Playlist...
				 AudioService.onPlaylistExpanded(expandedPlaylist);
			     Playlist newPlaylist = expandedPlaylist;

			     if (newPlaylist != null) {
					 Intent broadcastIntent = new Intent();
					 broadcastIntent.setAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 // Store the new Playlist in currentPlaylist and broadcast its ID...
					 currentPlaylist = newPlaylist;
					 broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);						 
					 broadcastManager.sendBroadcast(broadcastIntent);
			     }

				 // Saving happens after the expanded broadcast and sends its own PLAYLIST_SAVED or
				 // ERROR broadcast.
				 if (saveAfterExpanding) {
					 savePlaylist(newPlaylist, filename);
				 }
			 }
		   }
		   else if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.SAVE".equals(action)) { 
			 setStatus(PlaylistStatus.SAVING);
		     // Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
		     Playlist playlist = currentPlaylist;
		     String filename = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME");
		     savePlaylist(playlist, filename);
		   }		
		   else if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.CANCEL".equals(action)) { 
			   // Cancelling is handled in onStartCommand()
		   }
		}
    }
    
    /**
     * Returns a playlist only when the load succeeded and is fresh; every other outcome returns
     * null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when
     * cancelled. The FileNotFoundException catch must stay before IOException because it is a
     * subclass.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistStore();
    	if (loader != null) {
			try {
				// The time is taken before loading, so the time the load itself takes is not
				// counted as age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Nothing to do if the loader was cancelled; a failed load gives ERROR_LOADING...
				if (loader.isCancelled()) {
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Otherwise if maxAgeMillis > 0, check if the result of the load is fresh or stale...
				else {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000, so
					// the playlist is STALE. A negative age, meaning a timestamp in the future, is
					// also STALE, and a maxAgeMillis of 0 skips both checks.
					if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					// Otherwise assume the playlist is fresh...
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Return fact that playlist was not found...				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
    	}
		return result;
    }
    
    /**
     * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);       	
			// Replaces the field so onStartCommand and onDestroy act on the store doing the save.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
		        try {
		        	loader.save(this, filename); 
		     	 	setStatus(PlaylistStatus.SAVED); 

					 Intent broadcastIntent = new Intent();
					 broadcastIntent.setAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_SAVED");
					 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", filename);						 
					 broadcastManager.sendBroadcast(broadcastIntent);
					 
		        	// Completed saving...
					return;
		        } catch (IOException e) {
		        	// Fall through to error state...
					e.printStackTrace();
		        }
			}
    	}
		// Unable to save the Playlist for some reason...
	 	setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
   }
    
    /**
     * commit writes synchronously, so a getStatus call from another component right after sees the
     * new value; the call runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager", Context.MODE_PRIVATE);       
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit(); 
            if (editor != null) {
            	editor.putString("STATUS", status.name());
            	editor.commit();
            }
        }    	
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = c.getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
        	returnValue = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper c) {
    	return getStatus(c) == PlaylistStatus.EXPANDING; 
    }

    /**
     * These helpers read the persisted status, so they work without a running instance but only
     * show the last value written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c); 
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c); 
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
    }

    // Static factory methods to return prefilled Intents for client use...
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit component class makes this intent start this service directly.
    	Intent returnValue = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.LOAD", null, context, Audio431138_PlaylistManager.class);
    	returnValue.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", filename);
    	returnValue.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No maximum age
    	return returnValue;
    }
    
    /**
     * The shared start of the action strings used here, both the .action. requests and the
     * .broadcast. replies.
     */
    static public String getActionPrefix() {
    	return "com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.";
    }
    
    /**
     * STATUS always comes from the current status, so setStatus must be called before this;
     * filename and ID are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS", this.status.name());	
		if (filename != null) {
			broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is left untouched; otherwise a loader still loading or
    	// saving is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {		
	    		this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
	    	}
    	}
    	// A pending or running expander is cancelled before the service is destroyed.
    	if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }
}
