/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, so each request except
 * cancel is handled in turn on one worker thread. A load reads a stored playlist through
 * PlaylistStore and rejects it as stale when it is older than a maximum age. An expand builds a
 * new playlist from the in-memory current playlist plus string-array resources, using
 * PlaylistBuilder, and can then save it. Every outcome is reported through LocalBroadcastManager,
 * and the status is kept both in a field and in SharedPreferences, where the static helpers read
 * it. The static currentPlaylist links the steps: the load and expand broadcasts set it, and the
 * expand and save requests read it.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.jalnero.lovebird.ngetik.nekek.Playlist.PlaylistBuilder;
import com.jalnero.lovebird.ngetik.nekek.Playlist.PlaylistStore;
import com.jalnero.lovebird.ngetik.nekek.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands Playlist data.
 */
public class Audio431146_PlaylistManager extends IntentService {

  /**
   * Prefix shared by the incoming request actions and the outgoing broadcast actions;
   * getActionPrefix exposes it to callers.
   */
  private static final String BASE_ACTION_NAME = "com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.";

  public static String getActionPrefix() {
    return BASE_ACTION_NAME;
  }

  // Actions to listen for
  public static final String ACTION_LOAD = BASE_ACTION_NAME + "action.LOAD";
  public static final String ACTION_EXPAND = BASE_ACTION_NAME + "action.EXPAND";
  public static final String ACTION_SAVE = BASE_ACTION_NAME + "action.SAVE";
  public static final String ACTION_CANCEL = BASE_ACTION_NAME + "action.CANCEL";

  // Actions broadcast when events occur
  public static final String ACTION_ERROR = BASE_ACTION_NAME + "broadcast.ERROR";
  public static final String ACTION_PLAYLIST_LOADED = BASE_ACTION_NAME + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION_NAME + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = BASE_ACTION_NAME + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = BASE_ACTION_NAME + "broadcast.PLAYLIST_SAVED";

  // Data for action broadcasts
  private static final String BASE_EXTRA_NAME = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = BASE_EXTRA_NAME + "FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_NAME + "SAVE_AFTER_EXPANDING";
  /**
   * When this extra is absent a load uses one day; zero or a negative value turns the age check
   * off entirely.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_NAME + "MAX_AGE_MILLISECS";
  /**
   * Carries PlaylistStatus.name(), which getStatus can turn back into the enum with valueOf.
   */
  public static final String EXTRA_STATUS = BASE_EXTRA_NAME + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_NAME + "PLAYLIST_ID";
  /**
   * These four extras name string-array resources; a missing extra reads as 0.
   */
  public static final String EXTRA_FILES_RES_ID = BASE_EXTRA_NAME + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_NAME + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_NAME + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_NAME + "TRACK_TYPES_RES_ID";

  /**
   * SharedPreferences file and key that hold the last status, so other components can read it
   * without binding to the service.
   */
  private static final String STATUS_PREFS_FILENAME = "com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager";
  private static final String STATUS_PREFS_KEY_STATUS = "STATUS";

  // Loader and expander
  private volatile PlaylistStore loader;
  private volatile PlaylistBuilder expander;

  // Current status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ACTION_CANCEL sets this, and nothing resets it, so once set it holds for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

  // For accessing the current playlist in memory
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(Playlist pl) {
	  currentPlaylist = pl;
  }
  static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
  }
  
  // Used to broadcast status to activities that are listening
  private LocalBroadcastManager broadcaster;

  /**
   * Creates a PlaylistManager; the name is used for the worker thread.
   */
  public Audio431146_PlaylistManager() {
    super("Audio431146_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Interrupt the loader or expander
    if (status != PlaylistStatus.SAVING) {
      // While the status is SAVING the loader is left alone, so a save in progress is not cut
      // short when the service is destroyed.
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.state = LoadState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // If this action is a cancellation, then cancel the attempt
    if (intent != null) {
        final String action = intent.getAction();
        // Cancel is handled here on the main thread, not on the queue, so it takes effect while
        // another request is still running. It marks the current loader and expander cancelled so
        // that the isCancelled checks in onHandleIntent see it. stopSelf() without a start ID ends
        // the service even if other requests are queued.
        if (ACTION_CANCEL.equals(action)) {
          cancelled = true;
          // Interrupt the loader or expander
          if (loader != null) {
            loader.state = LoadState.CANCELLED;
          }
          if (expander != null) {
            expander.cancel();
          }
          stopSelf();
        }
    }
    // The cancel intent is still passed on and queued; onHandleIntent ignores it when it arrives.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null filename gives an error broadcast with no filename extra; an empty one sends ""
        // as the filename.
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The expander field may still hold the builder from an earlier expand in this instance,
          // so its cancelled state counts here as well. On cancellation, CANCELLED_LOADING
          // replaces whatever status loadPlaylist set.
          if (cancelled || isCancelled(loader, expander)) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            broadcastLoad(playlist, filename);
          }
          else {
            // Reached when nothing was loaded and nothing was cancelled, so the status sent is
            // STALE, NOT_FOUND or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a copy of the static reference so that the whole expansion works on one playlist.
        final Playlist incomingPlaylist = currentPlaylist;
        if (incomingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
	      }
	      else {
          final String incomingPlaylistId = incomingPlaylist.id;
	        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Saving needs the flag and a filename other than ""; a null filename passes this
	        // test, and savePlaylist then reports ERROR_SAVING.
	        final boolean saveAfterExpanding =
	            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;
          // Checks only the flag, and only before any work is done; a cancel that comes in during
          // the build is caught at the isCancelled check further down.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, incomingPlaylist.id);
            return;
          }
	        else if (incomingPlaylist != null) {
            final Resources resources = this.getResources();
	          if (resources != null) {
	            // Stored in the field before building so that onStartCommand and onDestroy can
	            // cancel it while addTracks is running.
	            expander = new PlaylistBuilder(incomingPlaylist.id, incomingPlaylist.title);
	            if (this.expander != null) {
	              final String[] files = resources.getStringArray(filesResId);
	              final String[] titles = resources.getStringArray(titlesResId);
	              final String[] descriptions = resources.getStringArray(descriptionsResId);
	              final String[] trackTypes = resources.getStringArray(trackTypesResId);
	              final PlaylistBuilder builder = this.expander;
	              // The builder takes id and title through its constructor; these four header
	              // fields are copied from the incoming playlist by hand.
	              builder.description = incomingPlaylist.description;
	              builder.category = incomingPlaylist.category;
	              builder.author = incomingPlaylist.author;
	              builder.artwork = incomingPlaylist.artwork;
	              newPlaylist = builder
	                  .addTracks(files, titles, descriptions, trackTypes)
	                  .build();
	            }
	          }
	        }
	        // Even a fully built playlist is dropped if the builder reports itself cancelled by
	        // this point.
	        if (isCancelled(null, expander)) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, incomingPlaylistId);
	        }
	        else if (newPlaylist != null) {
	          // Order: EXPANDED is recorded, AudioService is told, then broadcastExpand replaces
	          // currentPlaylist, and only after that does an optional save move the status on to
	          // SAVING and then SAVED or ERROR_SAVING.
	          setStatus(PlaylistStatus.EXPANDED);
	          AudioService.onPlaylistExpanded(newPlaylist);
              broadcastExpand(newPlaylist);
	          if (saveAfterExpanding) {
	            savePlaylist(newPlaylist, filename);
            }
	        }
	        else {
	          // newPlaylist stays null here only when getResources() returned null.
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, incomingPlaylistId);
	        }
	      }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set first so that onDestroy will not cancel the loader; savePlaylist sets it
        // again, or sets ERROR_SAVING when the playlist or filename is missing.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * The status extra is always sent; filename and playlist ID are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Either argument may be null; the result is true if any non-null one reports itself cancelled.
   */
  private boolean isCancelled(PlaylistStore playlistLoader, PlaylistBuilder playlistExpander) {
    return ((playlistLoader != null) && playlistLoader.isCancelled())
        || ((playlistExpander != null) && playlistExpander.isCancelled());
  }

  /**
   * Replaces the loader field. The current time is taken before the load, so age is measured from
   * the start of the request. Example: maxAge 86,400,000 and a timestamp two hours earlier give an
   * age of 7,200,000, which is within maxAge, so the result is FRESH. A timestamp later than now
   * gives a negative age, so the result is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new PlaylistStore();
    Playlist playlist = null;
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the load is cancelled, the status stays LOADING and null is returned; a failed load
        // gives ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = (now - loader.timestamp);
          if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only when a load is fresh; a stale load returns null and tells
            // no one.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        // Any other I/O failure gives ERROR_LOADING and a null result.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // Save the playlist, or die trying
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The new store replaces the loader field, so onDestroy and a cancel act on this save, not
      // on an earlier load.
      loader = new PlaylistStore(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // The early return skips the error status and broadcast below; only an IOException falls
        // through to them.
        broadcastSave(filename);
        return;
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
	}
  
  private void broadcastLoad(Playlist playlist, String filename) {
    // Broadcast successful loading
    if (playlist != null) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, and LocalBroadcastManager delivers later on the
      // main thread, so receivers calling getCurrentPlaylist see this playlist.
      Audio431146_PlaylistManager.setCurrentPlaylist(playlist);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcastIntent);
    }
  }
  
  private void broadcastExpand(Playlist newPlaylist) {
    // Broadcast successful expansion
    if (newPlaylist != null) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, as in broadcastLoad; this broadcast carries no filename.
      Audio431146_PlaylistManager.setCurrentPlaylist(newPlaylist);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      broadcaster.sendBroadcast(broadcastIntent);
    }
  }
  
  private void broadcastSave(String filename) {
    // Broadcast successful saving
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /**
   * commit() writes synchronously on the worker thread, so by the time a broadcast goes out its
   * status can already be read through getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Store the current status in a Shared Preferences file, for simple easy retrieval
    final SharedPreferences statusPrefs = this.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
    if (statusPrefs != null) {
    	final SharedPreferences.Editor editor = statusPrefs.edit();
    	if (editor != null) {
    		editor.putString(STATUS_PREFS_KEY_STATUS, status.name());
    		editor.commit();
    	}
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for a
   * string that is not a PlaylistStatus name; setStatus only writes enum names.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences statusPrefs = wrapper.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
    if ((statusPrefs != null) && statusPrefs.contains(STATUS_PREFS_KEY_STATUS)) {
      final String statusString = statusPrefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }
  
  /**
   * These helpers read the stored status, not the field, so they work from any ContextWrapper,
   * including when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    final PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    final PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds an explicit intent for this service. A maximum age of 0 turns the staleness check off,
   * so any file that loads without failure counts as FRESH.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent loadIntent =
    	new Intent(
    			 Audio431146_PlaylistManager.ACTION_LOAD,
    			 null,
    			 context,
    			 Audio431146_PlaylistManager.class);
    loadIntent.putExtra(Audio431146_PlaylistManager.EXTRA_FILENAME, filename);
    loadIntent.putExtra(Audio431146_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

}
