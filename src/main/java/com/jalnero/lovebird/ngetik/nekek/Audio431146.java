/*
 * Presents one playlist of audio tracks with on-screen transport controls, and drives playback by
 * sending action intents to a bound AudioService while tracking download state through a bound
 * AudioCacheService. onStart binds both services and registers local broadcast receivers; onStop
 * undoes all of it, and the cache state sync runs only once both bindings exist. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio431146_PlaylistManager, whose broadcasts replace the shared playlist field. Player
 * broadcasts update the seek bar, title, time labels and play/pause buttons. A per-row context
 * menu sets ringtones, shares, downloads and shows a track info dialog.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item click and
 * long-click listener for the playlist rows, so every UI event lands on methods of this class.
 */
public class Audio431146 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

   private static boolean enabled = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the "material" parent can be
    * reached from this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // playlist configuration
   private Playlist playlist;
   private CacheConnectionHelper pendingLoader;

   /**
    * Created fresh by each startCacheSync call and cancelled and cleared in onStop, so a sync
    * never outlives the visible screen.
    */
   private CacheSyncTask cacheTask;

   /**
    * Keeps the last full background color from onToolbarSwatchReady; -1 from the swatch leaves the
    * previous value.
    */
   private int controlsBackgroundColor;

   // UI components
   private TextView titleView;
   /**
    * Looked up again by updateSeekBar and resetSeekBar and cleared in onStop, which also ends the
    * progressRunnable polling loop because it checks for null.
    */
   private SeekBar seekBar;
   /**
    * Found lazily by setTotalTime on first use.
    */
   private TextView totalTimeView;
   /**
    * Play and pause share one slot in the controls: updatePlayPauseButtons keeps exactly one of
    * the two visible.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   // ringtone configuration
   private int pendingType = -1;
   /**
    * With pendingType, remembers which ringtone kind (1 ringtone, 2 notification, 3 alarm) and
    * which row were requested while a permission dialog or the system settings screen is open; -1
    * in either means nothing pending, and each exit path resets both.
    */
   private int pendingIndex = -1;

   // player type 
    private PlayerType playerType = PlayerType.STREAM;

    // for showing on-off messages
    private Toast toast = null;

   // set from the toolbar theme
   private int accentColor = -536870913;
   /**
    * Derived from accentColor in applyToolbarColors; used for the shuffle and repeat indicators
    * while they are off, whereas accentColor marks them on.
    */
   private int tintColor = -536870913;

   //
   // Service connection
   //
   private AudioService audioService;
   /**
    * Connection to the playback service; its callbacks join the local playlist with the service's
    * one and replay a queued auto-play request.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
          // The checks below allow audioService to be null, so nothing here assumes the reference
          // is set.
          audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         // Refresh the controls first, now that the service's position, duration and state can be
         // queried.
         updateSeekBar();
         // A paused track of this list makes the current time blink again after the screen was
         // recreated.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service gets our list without a resume position, so it starts from the
            // beginning when played.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // service does not have a playlist, so set it to our playlist
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setResumePlayback(false);
            } else {
               // service already has a playlist, sync us with the service
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.resumePosition = 0;
                  audioService.setResumePlayback(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                  if (adapter != null) adapter.setPlaylist(servicePlaylist);
               }
            }
            // Example: an intent with AutoPlayTrack 2 plays track 2 if the service is stopped, or
            // paused on another list; the request is then dropped either way so it runs only once.
            if (autoPlayTrackIndex >= 0) {
               // As in refreshPlaylistView: a track running from this list is not restarted.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrackIndex);
               }
               autoPlayTrackIndex = -1;
               pendingPlaylistPlay = false;
            } else if (pendingPlaylistPlay) {
               // A whole-list play request starts at the first track and is then cleared.
               playTrack(0);
               pendingPlaylistPlay = false;
            }
         }
         // Indicators reflect the modes stored in preferences, not the service's, since
         // getShuffleMode and getRepeatMode read preferences first.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
         // If the cache service is already bound this starts the sync; otherwise cacheConnection
         // starts it when it connects.
         startCacheSync();
      }
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; the audioService reference stays until onDestroy, and later
         // calls still test it for null.
         serviceBound = false;
      }
   };
   /**
    * True between onServiceConnected and onServiceDisconnected or onStop.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, so onStart does not bind twice before the connection
    * arrives and onStop knows to unbind even if it never connected.
    */
   private boolean bindRequested = false;
   private boolean configChanging;

   // Runs the cache synchronization once both services are bound, from whichever binds second.
   private void startCacheSync() {
      // Both connections call this, so whichever connects second starts the task; a later
      // reconnect of either service starts another one.
      if (serviceBound && cacheBound) {
         cacheTask = new CacheSyncTask();
         // The task reads the playlist and both services through this reference rather than
         // through the enclosing instance.
         cacheTask.activity = this;
         cacheTask.execute();
      }
   }

   /**
    * Connection to the download cache service; it names the cache file before the sync reads cache
    * state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
          audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // Both calls run before startCacheSync so the sync sees the cache as set up here.
         audioCacheService.setCurrentCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio431146_cache.dat");
         startCacheSync();
      }
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         pendingLoader = null;
      }
   };
   private AudioCacheService audioCacheService;
   /**
    * True only while the cache service is connected; onStop always clears it with the unbind.
    */
   private boolean cacheBound;

   //
   // Receivers
   //
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver field is non-null exactly while that receiver is registered: onStart creates
    * and registers it when null, onStop unregisters it and sets it back to null.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /**
    * All receivers use the app-local broadcast manager, so only broadcasts sent inside this app
    * arrive.
    */
   private LocalBroadcastManager localBroadcastManager;

   // blinking current time on Paused
   private Blinker blinkHelper = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // Each run flips the current-time view between visible and invisible; timeVisible holds
         // the state the next run applies. Nothing happens before setCurrentTime has looked the
         // view up.
         if (currentTimeView != null) {
            if (timeVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeVisible = !timeVisible;
         }
      }
   });
   /**
    * Starts false, so the first blink run hides the time.
    */
   private boolean timeVisible = false;
   /**
    * Found lazily by setCurrentTime; showTimeView and the blink runnable act only once it is set.
    */
   private TextView currentTimeView;

   // android handler
   private final Handler handler = new Handler();

   // current display rotation
   private int displayRotation = -1;

   // auto-play track index
   private int autoPlayTrackIndex = -1;

   /**
    * Cleared in onCreate; when set, the next bound playlist refresh starts track 0 if the service
    * is idle or on another list.
    */
   private boolean pendingPlaylistPlay;

   // context menu and share action options
   private boolean showRingtoneOption = true;
   /**
    * The four option flags gate both the context menu entries and, again, their handlers in
    * onContextItemSelected.
    */
   private boolean showNotificationOption = true;
   private boolean showAlarmOption = true;
   private boolean showShareOption = true;
   private boolean showShareAction = true;

   // default title used when sharing without a track
   int defaultTitleId = -1;

   // layout manager
   protected LinearLayoutManager layoutManager;

   // view for audio info dialog
   private View trackInfoView;
   /**
    * The refresh item from the options menu, or null when the menu has not been built or refresh
    * was removed; startRefreshAnimation defers through progressWhenReady while it is null.
    */
   private MenuItem refreshMenuItem;
   /**
    * Keeps the refresh menu entry; set whenever the playlist is expandable, and saved across
    * recreation.
    */
   private boolean refreshNeeded;
   /**
    * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it once
    * refreshMenuItem is found.
    */
   private boolean progressWhenReady;
   /**
    * Expandable playlists go through the playlist manager (load, expand, save); others are built
    * directly from resource arrays in onCreate.
    */
   private boolean playlistExpandable;
   /**
    * Last text given to setTrackTitle; compared with the no_track string to decide whether a
    * stopped player blanks the title, and restored in onCreate.
    */
   private String statusText;

   // track that was clicked to get track info
   AudioItem pendingTrackItem;

   // track info dialog flags
   boolean showingTrackInfo;
   /**
    * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
    * the dialog's description is laid out.
    */
   int trackInfoScrollY;

   // track info data
   String trackInfoTitle;
   /**
    * These strings fill the track info dialog in onPrepareDialog and survive recreation through
    * the saved state bundle.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   // currently running task to get track info
   MetadataTask trackInfoTask;

   // the most recent html that didn't have any track info.
   volatile String lastBadUrl;

   // the playlist view
   protected RecyclerView playlistView;

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with the "material" key.
      return Audio431146.parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string array resource, not from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // Analytics use the same title resource as the toolbar.
      return getString(R.string.Audio431146_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void setContentView() {
      // The layout must provide the recycler, seek bar, time views and the music_controls stub
      // used below.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedState) {
      // The superclass call must come first because setContentView runs there, and every
      // findViewById below needs the inflated layout.
      super.onCreate(savedState);

      // Kept for registering and unregistering the four receivers in onStart and onStop.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio431146_activity_title);

      // inflate music controls panel into stub
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      // The controls panel is inflated from a stub so the main layout can omit it; without a stub
      // no transport buttons are found and each null check below skips its listener.
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated root keep the id from its own layout instead of taking one from
         // the stub.
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsView = musicControlsStub.inflate();
         if (musicControlsView == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // set handler on playButton
      if (playButton == null) {
         // Buttons missing from the layout stay null; updatePlayPauseButtons retries the lookup
         // later.
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      // set handler on pauseButton
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      // set handler on prevButton
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      // set handler on nextButton
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      // Shuffle and repeat indicators are buttons too; onClick cycles their modes.
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // set up the recycler view for the playlist
      playlistView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size lets the recycler skip relayout when adapter contents change, which the many
      // notifyDataSetChanged calls rely on for cheap redraws.
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // get default title id
      if (defaultTitleId == -1) {
         // Looked up once; only used as the fallback title when sharing.
         defaultTitleId = AppUtils.getDefaultTitleId(this);
      }

      // get last track info
      boolean gettingTrackInfo = false;
      // Keys here mirror onSaveInstanceState exactly; a mismatch would silently lose state because
      // missing keys yield null, false or 0.
      if (savedState != null) {
         showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         lastBadUrl = savedState.getString("LastBad7Html");
         pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
         // A saved pendingTrackItem means a track info request was running when the screen was
         // destroyed.
         gettingTrackInfo = (pendingTrackItem != null);
         trackInfoTitle = savedState.getString("TrackInfoTitle");
         trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         trackInfoArtist = savedState.getString("TrackInfoArtist");
         trackInfoYear = savedState.getString("TrackInfoYear");
         trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedState.getString("TrackInfoDescription");
         trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         statusText = savedState.getString("StatusText");
         // Restores the last title without asking the service, which may not be bound yet.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // The refresh menu flags are restored so a reload or expansion in progress keeps its
         // animation.
         progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      }

      // get auto-play track from intent
      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no auto-play; a valid index is played once the service and playlist are both
         // ready, whichever comes last.
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingPlaylistPlay = false;

      // While the manager is idle this screen decides how to obtain the playlist; while it is busy
      // the manager's current playlist is shown and its broadcast delivers the result.
      if (!Audio431146_PlaylistManager.isLoadingOrExpanding(this)) {
         // Expandability is decided from the track types and files resource arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio431146_track_types, R.array.Audio431146_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // maxAge is passed to the manager as MAX_AGE_MILLISECS: 0 when the track info dialog
            // was showing or loading, otherwise 86400000 ms, that is one day.
            long maxAge = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            loadPlaylist(maxAge);
         } else {
            // A non-expandable list is built synchronously, so the view is filled before onCreate
            // returns.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Same id as in expandPlaylist, so both routes build playlists under one id.
            builder.id = "Audio431146/playlist_858201_671315_431146";
            // setup and create new playlist
            Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio431146_track_files,
                                         R.array.Audio431146_track_titles,
                                         R.array.Audio431146_track_descriptions,
                                         R.array.Audio431146_track_types);
            // Modes come from preferences, keeping the last user choice across screens.
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();
            // playlist is set before refreshPlaylistView, which gives it to the adapter.
            playlist = trackBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // Without saved state the flags are computed fresh; after recreation the restored flags
         // are kept.
         if (savedState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio431146_track_types, R.array.Audio431146_track_files);
            refreshNeeded = playlistExpandable;
         }
         // If the manager is expanding, the refresh indicator shows; when the menu is not built
         // yet this only sets progressWhenReady.
         if (Audio431146_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
         // The list the manager holds shows until its broadcast brings the new one.
         playlist = Audio431146_PlaylistManager.getCurrentPlaylist();
         // The manager may not hold a playlist yet; the view is then filled when its broadcast
         // arrives.
         if (playlist != null) {
            refreshPlaylistView();
         }
      }

      // allow volume keys to control media volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // set up the ads
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The rotation is read once at creation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the accent from the toolbar theme.
      applyToolbarColors(-1);

   }

   /**
    * Passing -1 means read the primary color of the toolbar theme; if the theme attribute is
    * absent (id 0) the previous accentColor stays. tintColor then starts equal to the accent and
    * is replaced by the theme's secondary color when a toolbar theme exists.
    */
   private void applyToolbarColors(int toolbarColor) {

      // If we aren't passed an actual color, get the color set for the toolbar.
      if (toolbarColor == -1) {
         int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
         }
      } else {
         accentColor = toolbarColor;
      }

      // the tint color is based on the accent color
      tintColor = accentColor;
      int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         // The accent is passed along, which the secondary color lookup can fall back to.
         tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
      }

      // Transport buttons and text take the accent; only the shuffle and repeat indicators take
      // the tint, matching how updateShuffleIcon and updateRepeatIcon color their off states.
      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(accentColor);
      }

      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(accentColor);
      }

      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         indicatorShuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         indicatorRepeat.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(accentColor);
      }

   }

   @Override
   protected void onToolbarSwatchReady(int fullBackgroundColor, int toolbarColor) {
      // -1 means the swatch has no full background; the panel then keeps its current color.
      if (fullBackgroundColor != -1) {
         controlsBackgroundColor = fullBackgroundColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(controlsBackgroundColor);
         }
      }
      // toolbarColor may be -1 as well, in which case the theme color is used again.
      applyToolbarColors(toolbarColor);
   }

   /**
    * Built at call time by lowercasing "Audio" and appending "_event", giving "audio_event".
    */
   private static String audioEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Paired with onStop: everything bound or registered here is released there, and each step
    * guards against doing it twice.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      
      // connect to audio service
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent playerIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START", null, this, AudioService.class);
         // Player type 0 is sent with the bind intent; the same value is used with play actions
         // elsewhere.
         playerIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound whenever not connected; onStop unbinds it unconditionally,
      // which pairs with this call.
      if (!cacheBound) {
         bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // create broadcast receiver for messages from AudioService
      if (audioServiceReceiver == null) {
         // The player's state, text, position, track and error broadcasts all go to one receiver,
         // which ignores them unless the service is playing this list.
         IntentFilter audioServiceFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR");
         // The default category is added to each filter.
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }

      // create broadcast receiver for messages from SetRingtoneService
      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      // create broadcast receiver for messages from Playlist Manager
      if (playlistReceiver == null) {
         // Action names carry the Audio431146 prefix so only this screen's playlist manager
         // broadcasts match.
         IntentFilter playlistFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
         }
      }

      if (audioCacheServiceReceiver == null) {
         // Cache status changes only trigger a redraw of the rows.
         IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
      }

      // Before the service connects this shows the idle state: disabled seek bar, 0:00 times and
      // the no_track title.
      updateSeekBar();

   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Returning to a stopped screen re-syncs an expandable list with the manager: an EXPANDED
      // status triggers a fresh expansion, SAVED reloads from the file with a one-day maximum age;
      // other states do nothing.
      if (playlistExpandable) {
         AdHelper.onActivityRestart();
         PlaylistStatus playlistStatus = Audio431146_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Pausing is the last reliable point to store the scroll position and current track before
      // the process may be killed.
      savePlaylistPosition();
      // Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
      // change.
      configChanging = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable list is saved on stop unless the manager is already saving or expanding,
      // which would write it anyway.
      if (playlistExpandable && !Audio431146_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // stop cache task
      if (cacheTask != null) {
         // Cancelling before unbinding keeps the task from using a cache service this screen no
         // longer holds.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // disconnect from audio service
      if (serviceBound || bindRequested) {
         // Unbinding a connection that was never bound throws IllegalArgumentException, so the
         // flags decide whether to call it.
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // onStart always binds, so the binding is released even before it connects
      unbindService(cacheConnection);
      cacheBound = false;

      // remove the audio service receiver
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // remove the set ringtone receiver
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // remove the playlist manager receiver
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      if (audioCacheServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // remove references
      titleView = null;
      // Cleared so progressRunnable stops reposting and the views are looked up again on return.
      seekBar = null;

      // The manager may still be working, but the indicator is rebuilt from progressWhenReady and
      // the manager status when the screen returns.
      stopRefreshAnimation();

   }

   @Override
   protected void onDestroy() {
      // A paused track's blink stops with the screen.
      if (blinkHelper != null) {
         // Stops the blink toggling of the current time.
         blinkHelper.stop();
      }
      if (trackInfoTask != null) {
         // The track info task is cancelled and the item cleared so the request is not saved or
         // resumed later.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      // Dropped last, after the tasks that may use it are cancelled.
      audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause clears it
      // again.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedState) {
      super.onSaveInstanceState(savedState);

      // save last track info
      if (pendingTrackItem != null) {
         // The item being loaded is parcelled so onCreate can tell that a track info request was
         // in flight.
         savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      // Saved even when null; onCreate reads it back under the same key.
      savedState.putString("LastBad7Html", lastBadUrl);

      // save track info
      savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the dialog is open; otherwise the last stored value
      // is written by the puts below.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedState.putString("TrackInfoTitle", trackInfoTitle);
      savedState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedState.putString("TrackInfoArtist", trackInfoArtist);
      savedState.putString("TrackInfoYear", trackInfoYear);
      savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", trackInfoDescription);

      // refresh animation
      savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      // NeedRefreshAction and PlaylistIsExpandable let a recreated screen skip recomputing
      // expandability while the manager is busy.
      savedState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // save status text
      savedState.putString("StatusText", statusText);

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   /**
    * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
    * JSON file when done. A playlist built without tracks, carrying this list's id and the stored
    * modes, is set as the manager's current playlist first; the result comes back as a
    * PLAYLIST_EXPANDED broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio431146_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio431146/playlist_858201_671315_431146";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio431146_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431146_track_files);
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431146_track_titles);
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431146_track_descriptions);
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431146_track_types);
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431146_playlist.json");
      // The manager is told to save after expanding, so the EXPANDED handler does not call
      // savePlaylist itself.
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      startRefreshAnimation();
   }

   //
   // pull playlist from Playlist Manager and refresh Playlist view
   //
   private void refreshPlaylistView() {

      // Nothing to fill before onCreate has found the recycler.
      if (playlistView == null) {
         return;
      }

      // playlist view adapter
      if (playlistView.getAdapter() == null) {
         // The activity serves as context, click listener and long-click listener of the adapter.
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio431146);
         playlistView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
         if (adapter != null) {
            // Later calls reuse the adapter and only swap its playlist, keeping the view's adapter
            // identity.
            adapter.setPlaylist(playlist);
         }
      }

      // restore list position
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      // Restores the position savePlaylistPosition stored in this activity's private preferences;
      // 0 when nothing was saved.
      if (preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Auto-play waits for both a playlist and a connected service, so it may run here or in
      // onServiceConnected, whichever comes last.
      if (playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: service paused on this same list, auto-play index 4: nothing restarts and
            // the request is dropped; service stopped: track 4 plays.
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            pendingPlaylistPlay = false;
         } else if (pendingPlaylistPlay) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
               playTrack(0);
            }
            pendingPlaylistPlay = false;
         }
      }

   }

   @Override
   public final void onItemClick(int track) {
      // Negative positions, such as a row no longer in the adapter, are ignored.
      if (track < 0) {
         return;
      }
      playTrack(track);
      audioEventKey();
      getActivityTitleForAnalytics();
   }

   /*
   Play the specified track
   */
   private void playTrack(int track) {

      // The current index is moved even when the service is not connected, so the row highlight
      // and a later play press follow the tap. Playback then needs an adapter item at that index
      // and a connected service; otherwise nothing starts.
      if (playlist != null) {
         playlist.setCurrentIndex(track);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      AudioItem playItem = null;
      if (adapter != null) {
         playItem = (AudioItem)adapter.getItem(track);
      }
      if (playItem != null) {
         if (audioService != null) {

            // The whole list is given to the service before the play action so the index refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service plays the track named by TRACK_INDEX from the list set just before.
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", track);
            startService(intent);

            // the title view is looked up again on the next update
            titleView = null;

            // A play before the service connects binds it; onServiceConnected then refreshes the
            // controls.
            if (!serviceBound) {
               bindRequested = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateSeekBar();
            }

         }
      }

   }

   private SharedPreferences getModePreferences() {
      // A fixed-name preferences file, unlike getPreferences, so stored shuffle and repeat modes
      // are found regardless of which activity reads them.
      return getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", MODE_PRIVATE);
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

      // The mode goes to the service, the local list, the indicator and the preferences, so
      // getRepeatMode returns it afterwards.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      // save current repeat mode in preferences
      SharedPreferences preferences = getModePreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so a mode read right after sees the new value.
            editor.commit();
         }
      }

      // Menu choices pass null and get no toast; the indicator button passes a message.
      if (message != null && message.length() > 0) {
         showToast(message);
      }

   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

      // Turning shuffle on reshuffles the local list each time.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service list is reshuffled only when its order differs from the local list; when
            // the two already match, the local shuffle stands as is.
            boolean needReset = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
            if (needReset) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      // save current playlist mode in preferences
      SharedPreferences preferences = getModePreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // Stored under PLAYLIST_MODE as the enum name; getShuffleMode parses it back with
            // valueOf.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }

   }

   private Playlist.RepeatMode getRepeatMode() {
      // Preferences win: a missing key yields the OFF name. The playlist and service fallbacks
      // apply only when no preferences object is returned. valueOf throws IllegalArgumentException
      // if a stored name matches no constant.
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = getModePreferences();
      if (preferences != null) {
         String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // Same order as getRepeatMode: preferences with SEQUENTIAL as default, then playlist, then
      // service, then SEQUENTIAL.
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = getModePreferences();
      if (preferences != null) {
         String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void savePlaylistPosition() {

      if (layoutManager == null) {
         return;
      }

      // The first fully visible row is stored; NO_POSITION, when no row is fully visible, becomes
      // 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
         listIndex = 0;
      }
      SharedPreferences savePreferences = getPreferences(Context.MODE_PRIVATE);
      if (savePreferences != null) {
         SharedPreferences.Editor editor = savePreferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
               // The playlist's player state and current index are stored next to the scroll
               // position when a playlist exists.
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share action is forced into the toolbar with its own icon when enabled, and removed
      // from the menu otherwise.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh entry exists only for lists that can be refreshed; a refresh animation
      // requested before this point is started now that the item exists.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // The radio items are checked from the stored modes each time the menu opens. Example: any
      // mode other than SEQUENTIAL checks shuffle_mode_on; ALL_TRACKS checks repeat_mode_all.
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
         if (shuffleSubMenu != null) {
            int shuffleModeItemId = R.id.shuffle_mode_off;
            if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleModeItemId = R.id.shuffle_mode_on;
            }
            MenuItem selectedShuffleModeItem = shuffleSubMenu.findItem(shuffleModeItemId);
            if (selectedShuffleModeItem != null) {
               selectedShuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
         if (repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case OFF:
                  break;
               case ONE_TRACK:
                  repeatModeItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeItemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem selectedRepeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
            if (selectedRepeatModeItem != null) {
               selectedRepeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean result = false;

      // Cases leaving result false fall through to the superclass at the end.
      switch (item.getItemId()) {

         case R.id.refresh:
            // The scroll position is saved before expanding so the refreshed list opens at the
            // same row.
            savePlaylistPosition();
            expandPlaylist();
            audioEventKey();
            getActivityTitleForAnalytics();
            result = true;
            break;

         case R.id.share: {
            String nowPlaying = "";
            // The service's text is preferred when it has a current track; otherwise the local
            // current item is described; if both give nothing, the app title is used.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String title = audioService.getNowPlayingText();
               // The service's no_track placeholder is not shared as a title.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem track = audioService.getCurrentItem();
               if (track != null) {
                  // Only items with a shareable uri add their uri after the text.
                  if (track.hasShareableUri()) {
                     if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                     }
                     nowPlaying += track.uri;
                  }
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem track = playlist.getCurrentItem();
               nowPlaying = buildNowPlayingText(track);
            }
            if (nowPlaying.length() == 0) {
               String title = AppUtils.getAppTitle(this, defaultTitleId);
               nowPlaying = getString(R.string.listening_to, title);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
         } result = true;
         break;

         // Shuffle choices leave result false, so the superclass also receives them.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            // Repeat choices apply only with a playlist; otherwise the item goes to the
            // superclass.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            result = true;
            break;
         case R.id.goto_current_track:
            // This entry only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
      }

      if (!result) {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   private boolean isPlayingPlaylist() {
      // True when the service's playlist is the same list as this screen's; most controls and
      // broadcasts use it to ignore a service busy with another list.
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Context menu layout: the group id names the action and the item id carries the playlist
    * index, which onContextItemSelected reads back. The groups are 1 ringtone, 2 notification, 3
    * alarm, 4 share, 6 track info and 11-19 the cache and playback entries.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {

      // No entries at all for a missing playlist or an index outside it, so every handler in
      // onContextItemSelected can assume the index was valid when the menu was built.
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }

      // Without an item the header is generic and the track info and cache entries are left out.
      AudioItem track = playlist.getItem(index);
      if (track != null) {
         menu.setHeaderTitle(track.title);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // show the ringtone option unless we know there is no telephony support
      if (showRingtoneOption && hasTelephony()) {
         // Ringtone needs telephony; notification and alarm sounds do not.
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationOption) {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmOption) {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareOption) {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }

      // Cache and playback entries, each offered only where its handler acts.
      if (track != null) {
         // cacheState stays null without a cache service, which matches neither QUEUED nor
         // DOWNLOADING.
         CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getCacheItem(track.uri).state : null;
         boolean cached = (audioCacheService != null) && audioCacheService.isCached(track.uri);
         // current is true only for the row the service is playing from this list.
         boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
         // A queued or downloading item offers cancel; otherwise a downloadable, non-live,
         // uncached item offers download-and-play and download.
         if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
         } else if (track.isDownloadable() && !track.type.isLiveStream() && !cached) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
         }
         if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
         }
         // audioService is non-null in the else branch because current implies isPlayingPlaylist,
         // which requires it.
         if (!current || audioService.isStopped()) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
         } else {
            // The current row offers resume when paused or pause when playing, plus stop and
            // restart in either state.
            if (audioService.isPaused()) {
               menu.add(15, index, 0, R.string.audio_context_menu_resume);
            } else if (audioService.isPlaying()) {
               menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      boolean result = false;

      // The item id carries the playlist index; -1 is not a row entry and goes to the superclass.
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {

         case 1:
            // Ringtone, notification and alarm all need the write-settings permission first; with
            // it the storage permission is requested next, otherwise the user is sent to system
            // settings and onActivityResult resumes the request.
            if (showRingtoneOption) {
               if (canWriteSettings()) {
                  requestRingtonePermission(1, index);
               } else {
                  requestWriteSettings(1, index);
               }
            }
            result = true;
            break;

         case 2:
            if (showNotificationOption) {
               if (canWriteSettings()) {
                  requestRingtonePermission(2, index);
               } else {
                  requestWriteSettings(2, index);
               }
            }
            result = true;
            break;

         case 3:
            if (showAlarmOption) {
               if (canWriteSettings()) {
                  requestRingtonePermission(3, index);
               } else {
                  requestWriteSettings(3, index);
               }
            }
            result = true;
            break;

         case 4:
            if (showShareOption) {
               // The share text for a row is built from that row's item, falling back to the app
               // title when the item yields no text.
               Intent intent = null;
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  if (track != null) {
                     String nowPlaying = buildNowPlayingText(track);
                     if (nowPlaying.length() == 0) {
                        String title = AppUtils.getAppTitle(this, defaultTitleId);
                        nowPlaying = getString(R.string.listening_to, title);
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  } else {
                     String errorMessage = getString(R.string.error_could_not_get_selected_item);
                     Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            } result = true;
            break;

         case 6:
            // Track info shows the progress dialog (id 3); onPrepareDialog then starts the
            // metadata task for pendingTrackItem.
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  track.type.isLiveStream();
                  pendingTrackItem = track;
                  showDialog(3);
               }
            }
            result = true;
            break;

         case 11: {
            // Download-and-play builds a PLAY intent for the service carrying index, player type,
            // playlist id, the manager's action prefix, title and a pending playlist load intent,
            // and hands it as a PendingIntent with the download.
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null && track.isDownloadable()) {
                  if (!track.type.isLiveStream()) {

                     // Each PendingIntent gets its own request code; PendingIntents with equal
                     // intents and request code are otherwise reused, so distinct codes keep these
                     // requests apart.
                     int playRequestCode = IdGenerator.next();

                     // create the intent that will be started to play audio once the precache completes
                     String title = track.title;
                     Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY", null,
                        this, AudioService.class);
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", index);
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                     if (playlist != null) {
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID", playlist.id);
                     }
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio431146_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE", title);
                     }
                     // The load intent lets the play request reload this list from its JSON file
                     // before the index is used.
                     Intent loadIntent = Audio431146_PlaylistManager.createLoadIntent(this, "Audio431146_playlist.json");
                     int loadRequestCode = IdGenerator.next();
                     PendingIntent playlistLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                     // create a pending intent to use the audio intent
                     PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                     if (pendingIntent != null) {

                        // With the cache service connected the download is queued directly;
                        // otherwise the service is started with a DOWNLOAD action and the same
                        // autoplay intent in extras.
                        if (audioCacheService != null) {
                           audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                        } else {
                           // start audio cache service
                           Intent cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null,
                               getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", track.uri);
                           cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(cacheIntent);
                        }

                        audioEventKey();
                        getActivityTitleForAnalytics();

                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }

                  }
               }
            }
         } result = true;
         break;

         case 12:
            // Plain download follows the same checks as download-and-play but sends no play
            // request.
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null && track.isDownloadable()) {
                  if (!track.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(track.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
            }
            result = true;
            break;

         case 13:
            // Cancelling needs a connected cache service; without it the entry does nothing.
            if (playlist != null && audioCacheService != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  audioCacheService.cancelDownload(track.uri);
               }
            }
            result = true;
            break;

         case 14:
            // Play and resume both go through playTrack, which sends a play action with this
            // index.
            playTrack(index);
            audioEventKey();
            getActivityTitleForAnalytics();
            result = true;
            break;

         case 15:
            playTrack(index);
            audioEventKey();
            getActivityTitleForAnalytics();
            result = true;
            break;

         case 16:
            // Pause acts only if the row is the service's current track of this list; a stale menu
            // for another row does nothing.
            if (audioService != null && playlist != null) {
               boolean isThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
               if (isThisPlaylist) {
                  boolean isThisTrack = playlist.isCurrentIndex(index);
                  if (isThisTrack) {
                     audioService.resumePosition = 0;
                     audioService.setResumePlayback(false);
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(pauseIntent);
                  }
               }
            }
            result = true;
            break;

         case 17:
            // Stop uses the same check as pause.
            if (audioService != null && playlist != null) {
               boolean isThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
               if (isThisPlaylist) {
                  boolean isThisTrack = playlist.isCurrentIndex(index);
                  if (isThisTrack) {
                     audioService.resumePosition = 0;
                     audioService.setResumePlayback(false);
                     Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stopIntent);
                  }
               }
            }
            result = true;
            break;

         case 18:
            if (audioService != null && playlist != null) {
               // Restart on the current track seeks the player to 0 and resets the cached
               // position; on any other row only the cached position is reset, and only with a
               // cache service.
               boolean isThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
               boolean reset = false;
               if (isThisTrack) {
                  audioService.resumePosition = 0;
                  audioService.setResumePlayback(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setPosition(playlist.getTrackUri(index), 0);
                  }
                  reset = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setPosition(playlist.getTrackUri(index), 0);
                  reset = true;
               }
               // Rows are redrawn so the reset shows.
               if (reset) {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            result = true;
            break;

         case 19:
            // With the cache service connected the cache entry is deleted directly; otherwise the
            // service is started with a DELETE action for the uri.
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(track.uri);
                  } else {
                     Intent delIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     delIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", track.uri);
                     startService(delIntent);
                  }
               }
            }
            result = true;
            break;

         default:
            result = super.onContextItemSelected(item);
            break;

      }

      return result;

   }

   private void requestRingtonePermission(int type, int index) {
      // The pending type and index are stored first so a permission result or dialog can finish or
      // clear the request.
      pendingType = type;
      pendingIndex = index;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale should be shown, a confirm dialog comes first; OK then
         // requests the permission.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String requestMessage = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // pendingType (1, 2 or 3) is the request code, which
                        // onRequestPermissionsResult maps back to the ringtone kind.
                        ActivityCompat.requestPermissions(Audio431146.this, permissions, pendingType);
                        break;
                     // Cancel, or any button other than OK, drops the pending request.
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingIndex = -1;
               }
            };
            showConfirmDialog(requestMessage, clickListener, cancelListener);
         } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, type);
         }
      } else {
         // Already granted: the ringtone is set now and the pending request cleared.
         switch (type) {
            case 1:
               setRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this))
         .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
               .create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

      // Each granted code sets the matching kind for pendingIndex. An empty grantResults, as when
      // the request is interrupted, sets nothing. The pending pair is cleared afterwards in every
      // case.
      switch (requestCode) {

         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

      }
      pendingType = -1;
      pendingIndex = -1;

   }

   private void requestWriteSettings(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      // OK opens the system page for changing system settings for this package; its result returns
      // with request code 50 to onActivityResult.
      String requestMessage = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case Dialog.BUTTON_POSITIVE:
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
                  startActivityForResult(intent, 50);
                  break;
               case Dialog.BUTTON_NEGATIVE:
               default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
         }
      };
      showConfirmDialog(requestMessage, clickListener, cancelListener);
   }

   private boolean canWriteSettings() {
      boolean hasWriteSettings = true;
      int apiLevel = Build.VERSION.SDK_INT;
      // Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
      if (apiLevel >= Build.VERSION_CODES.M) {
         hasWriteSettings = Settings.System.canWrite(this);
      }
      return hasWriteSettings;
   }

   void loadTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {

      // Cleared at once so a cancel of the progress dialog no longer finds a running task.
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         // Posted to the handler, which belongs to the main thread because it was created with the
         // activity, so the dialog and fields are changed there even when a task calls back from
         // elsewhere.
         handler.post(new Runnable() {
            @Override
            public final void run() {

               // The progress dialog is removed before the track info dialog is shown.
               removeDialog(3);

               // holds newline character
               String newLine = System.getProperty("line.separator");

               // null or the empty() instance (compared by reference) gives the plain item title
               // and no stream section.
               if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                  trackInfoTitle = trackItem.title;
                  trackInfoShoutcast = "";
               } else {
                  // Example: item "Radio" with song "Song" gives "Radio", two line separators,
                  // then "Song".
                  if (trackInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = trackItem.title + newLine + newLine + trackInfo.getSongTitle();
                  } else {
                     trackInfoTitle = trackItem.title;
                  }
                  // The stream section reads online for a non-zero streamStatus, then the current
                  // and unique listeners, peak, maximum and bitrate, one per line.
                  trackInfoShoutcast = getString(trackInfo.streamStatus != 0
                     ? R.string.metadata_status_online
                     : R.string.metadata_status_offline) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                     trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                     trackInfo.peakListeners) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                     trackInfo.maxListeners) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_bitrate,
                     trackInfo.bitrate);
               }
               // Artist, album and year are cleared, so their dialog sections are hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = trackItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               // onPrepareDialog fills the dialog from the fields set above.
               showDialog(2);

               isNewMetadata(trackItem.uri);

            }
         });
      }
   }

   private boolean isNewMetadata(String href) {
      // Example: lastBadUrl "u1" gives false for "u1" and true for "u2"; null always gives false.
      boolean isNew = (href != null && !href.equals(lastBadUrl));
      return isNew;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      // Dialog 2 is the track info dialog, dialog 3 the progress dialog shown while metadata
      // loads.
      switch (id) {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Both closing paths clear the flag, so the dialog is not restored on
                     // recreation.
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
            break;
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog cancels the task and clears the pending item,
                  // so a late result has nothing saved to resume.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progressDialog;
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is refilled each time it is shown; each section and its heading and divider are
      // hidden when its value is empty.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleView != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  trackInfoTitleView.setText(trackInfoTitle);
               } else {
                  trackInfoTitleView.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
               if (descLine != null) descLine.setVisibility(View.VISIBLE);
               if (descTextView != null) {
                  descTextView.setText(trackInfoDescription);
                  descTextView.setVisibility(View.VISIBLE);
                  final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     // The scroll is posted so it runs after the description text has been laid
                     // out.
                     scroller.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroller.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descHeading != null) descHeading.setVisibility(View.GONE);
               if (descLine != null) descLine.setVisibility(View.GONE);
               if (descTextView != null) descTextView.setVisibility(View.GONE);
            }
         }
      } else if (id == 3) {
         final AudioItem audioItem = pendingTrackItem;
         // Preparing dialog 3 starts the metadata load for pendingTrackItem; with no item the
         // dialog is closed.
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {

               // Live streams fetch HTML metadata unless this url already failed; a known-bad url
               // gets empty info without a fetch.
               if (isNewMetadata(audioItem.uri)) {
                  pendingTrackItem = audioItem;
                  HtmlMetadataTask.AudioLoadListener listener = new HtmlMetadataTask.AudioLoadListener() {
                     @Override
                     public final void onStatus(String url, int code) {
                        // A missing or unusable page is remembered so the next request skips the
                        // fetch.
                        if (code == HtmlMetadataTask.STATUS_BAD_PAGE || code == HtmlMetadataTask.STATUS_NO_PAGE) {
                           // remember the page so it is not fetched again
                           lastBadUrl = url;
                        }
                     }

                     @Override
                     public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                        loadTrackInfo(audioItem, trackInfo);
                     }
                  };
                  HtmlMetadataTask htmlMetadataTask = new HtmlMetadataTask(listener);
                  // The task is stored so the progress dialog's cancel and onDestroy can cancel
                  // it.
                  trackInfoTask = htmlMetadataTask;
                  htmlMetadataTask.execute(new String[] { audioItem.uri });
               } else {
                  loadTrackInfo(audioItem, TrackInfo2.empty());
               }

            } else {
               pendingTrackItem = audioItem;
               TrackInfoCallback listener = new Audio431146TrackInfoCallback(this, audioItem);
               // Bundled assets are read through an asset file descriptor; other items are read
               // from their uri as a file.
               if (audioItem.isAsset()) {
                  AssetLoadTask readAssetTask = new AssetLoadTask(listener);
                  trackInfoTask = readAssetTask;
                  try {
                     String filename = audioItem.uri;
                     // Asset paths are relative to the playlist folder when one is set, so uri
                     // "a.mp3" in folder "sounds" opens "sounds/a.mp3".
                     // playlist is still null while a restored screen waits for its manager.
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                     }
                     AssetManager assetManager = getAssets();
                     AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filename);
                     readAssetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                  } catch (IOException e) {
                     // If the asset cannot be opened, the request is cleared and the progress
                     // dialog closed.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  FileLoadTask fileLoadTask = new FileLoadTask(listener);
                  trackInfoTask = fileLoadTask;
                  fileLoadTask.execute(new String[] { audioItem.uri });
               }
            }
         } else {
            if (handler != null) {
               // Removing the dialog is posted instead of done inside its own prepare call.
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 returns from the write settings page: with the grant the stored request continues
      // to the storage permission step; without it the request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingIndex != -1) {
               requestRingtonePermission(pendingType, pendingIndex);
            }
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
      if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         return true;
      }
      return false;
   }

   private void setRingtone(int index, int ringtoneType) {
      // Checks run in order: external storage mounted, playlist present, valid index, not a live
      // stream, and telephony for the ringtone kind only. Each failure shows a toast; success
      // starts SetRingtoneService with the item, the playlist folder and the type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(index)) {
               track = playlist.getItem(index);
            }
            if (track != null) {
               if (!track.type.isLiveStream()) {
                  if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", track);
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     String errorText =
                        getString(R.string.unable_to_set_ringtone_on_wifi);
                     Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                  }
               } else {
                  String errorText =
                     getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType));
                  Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
               }
            } else {
               String errorMessage = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String noMediaMessage =
            getString(R.string.unable_to_set_no_external_storage,
               ringtoneTypeName(ringtoneType));
         Toast.makeText(this, noMediaMessage, Toast.LENGTH_LONG).show();
      }
   }

   private String ringtoneTypeName(int ringtoneType) {
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            // Callers only pass the three RingtoneManager types, so other values are rejected.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   /**
    * Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)", and with
    * only an album, "Intro (Live)". A URL track then gets " " and its uri. Without a title the uri
    * alone is used. The text is wrapped in listening_to unless it is empty.
    */
   private String buildNowPlayingText(AudioItem track) {
      String nowPlaying = "";
      if (track != null) {
         nowPlaying = track.title;
         if (nowPlaying != null && nowPlaying.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Parts are joined with ", " only between present ones, and the brackets appear only
            // if at least one of artist, album or year is present.
            if (hasArtist || hasAlbum || hasYear) {
               nowPlaying += " (";
               if (hasArtist) {
                  nowPlaying += artist;
                  if (hasAlbum) {
                     nowPlaying += ", " + album;
                  }
                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasAlbum) {
                  nowPlaying += album;
                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasYear) {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            }
            if (track.hasShareableUri()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += track.uri;
            }
         } else {
            nowPlaying = "";
            String audioFilePath = track.uri;
            if (audioFilePath != null && audioFilePath.length() > 0) {
               nowPlaying = track.uri;
            }
         }
      }
      nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
      return nowPlaying;
   }

   @Override
   public void onClick(View view) {

      // Each branch compares the view id with the transport, shuffle and repeat ids.
      if (view == null) {
         return;
      }

      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // Play hands the service this list and the playlist's current index; without a
            // playlist index 0 is sent.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
            startService(intent);
            audioEventKey();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // If the service plays this list it steps itself; otherwise only the local current index
         // moves and the rows are redrawn, without starting playback.
         if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceSource.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The shuffle button toggles between the two modes and shows a short toast.
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode repeatMode = getRepeatMode();
         // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
         // time.
         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
         }
      }

   }

   private void startRefreshAnimation() {
      // Expanding the refresh item's action view shows the indicator; before the menu exists the
      // request is kept in progressWhenReady.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      } else {
         progressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      // The flag is cleared in both cases so a later menu build does not restart the indicator.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * An inner class so it can update the activity's views and fields directly; all actions are
    * dropped while the service is not playing this list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingPlaylist()) {
            // ignore changes when some other service is playing
            return;
         }

         // check state change broadcast
         if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {

            String state = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
            intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
            // The state extra must be a PlaybackState name; Enum.valueOf throws for null or
            // unknown names.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               // Preparing shows the new title, the pause button, a zeroed seek bar and 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  showTimeView();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  showTimeView();
                  break;
               case Paused:
                  // Paused swaps to the play button and blinks the current time until showTimeView
                  // stops it.
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               case Stopped:
                  // Stopped zeroes the position and clears the title, unless it already shows the
                  // no_track text.
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  showTimeView();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
            }

            // Every state change redraws the rows so their play state marks follow.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

         }

         // check update current time broadcast
         else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED".equals(action)) {

            if (seekBar != null) {
               // Position updates move the seek bar and the current time label together.
               int seekPosition = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormat.format(seekPosition));
            }

         }

         else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            String nowPlayingText = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track; while stopped, a new text is suppressed unless the
            // title already shows no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);

         }

         else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
            // Player errors replace the title text.
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }

      }
   }

   /**
    * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Registered for the cache service's status change broadcast.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Redraws the rows so each row's cache state follows the cache service.
         RecyclerView.Adapter adapter = playlistView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Handles the playlist manager's results; the LOADED and EXPANDED handlers both replace the
    * shared playlist, differing only in saving and stopping the refresh indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // isThisPlaylist is worked out against the old playlist before it is replaced, and counts
         // a service without a playlist as this one.
         if ("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // determine if the playlist is the one that the service is playing
            boolean isThisPlaylist = (audioService != null
                && (audioService.getPlaylist() == null
                   || audioService.getPlaylist().isSamePlaylist(playlist)));

            // save the repeat and shuffle mode
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // The modes stored in preferences override those in the delivered playlist.
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

            // get the playlist
            Playlist receivedPlaylist = Audio431146_PlaylistManager.getCurrentPlaylist();
            if (receivedPlaylist != null) {

               // set playlist and overwrite repeat and shuffle modes
               playlist = receivedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               // The service's playing position is carried into the new list; then the view, the
               // indicators and a save of the list with the updated modes follow.
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // save the playlist with updated repeat and shuffle modes
               savePlaylist();

               // When the service held this list, it is given the new one without a resume
               // position.
               if (isThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }

               // Controls are refreshed and the pause blink restarted if this list is paused.
               updateSeekBar();
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }

            }

         } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded from its file is expanded from the resource arrays
            // instead.
            expandPlaylist();
         } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // determine if the playlist is the one that the service is playing
            boolean isThisPlaylist = (audioService != null
                && (audioService.getPlaylist() == null
                   || audioService.getPlaylist().isSamePlaylist(playlist)));

            // save the repeat and shuffle mode
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

            // get the playlist
            Playlist receivedPlaylist = Audio431146_PlaylistManager.getCurrentPlaylist();
            // Same replacement as after a load, but without savePlaylist, since expandPlaylist
            // asked the manager to save after expanding.
            if (receivedPlaylist != null) {

               // set playlist and overwrite repeat and shuffle modes
               playlist = receivedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (isThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }

            }

            // The refresh indicator stops even when no playlist was delivered.
            stopRefreshAnimation();

         } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               // Only a failed expansion stops the refresh indicator; the status extra must be a
               // PlaylistStatus name for valueOf.
               switch (playlistStatus) {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }

   //
   // keep the playing position when the service plays a matching playlist
   //
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Copies the service's playing track into newPlaylist as its current index and then gives
      // newPlaylist to the service. Example: the service plays an item that sits at index 3 of its
      // list; if newPlaylist holds it at index 5, its current index becomes 5.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list is identical to the screen's current one, the new list's
            // index is left as is.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
               // A different playlist on the service is left alone: the method returns without
               // giving it the new list.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int currentIndex = servicePlaylist.getCurrentIndex();
               // If the service list has no current index, or its item at that index is not the
               // item the service plays, the item is searched in the new list, first as an item
               // and then by uri.
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // An index not found (-1) or outside the new list leaves its current index
               // unchanged.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The new list records the service's playback state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   //
   // update shuffle, repeat indicators, play-pause buttons, and time fields
   //
   private void updateSeekBar() {

      // initialize the seekbar and total track time
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      // Every call looks the seek bar up again, as onStop clears it.
      if (seekBar != null) {
         // The bar is live only when the service plays this list; otherwise the controls show the
         // idle state.
         if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
               // The bar's range is the track duration from the service, so progress values are
               // positions in the same units.
               seekBar.setMax(audioService.getDuration());
               // The title is taken from the service only when the view has not been looked up yet
               // or the title still shows no_track, so a text set by a broadcast is kept.
               if (titleView == null || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
                  String nowPlayingText = audioService.getNowPlayingText();
                  setTrackTitle(nowPlayingText);
               }
               int currentTimeMillis = audioService.getCurrentPosition();
               // -1 means the service has no position yet; the bar and label show zero.
               if (currentTimeMillis != -1) {
                  seekBar.setProgress(currentTimeMillis);
                  setCurrentTime(TimeFormat.format(currentTimeMillis));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  setTotalTime(TimeFormat.format(totalTime));
               } else {
                  setTotalTime("0:00");
               }
               boolean isPlaying = audioService.isPlaying();
               // While playing, progressRunnable is scheduled one second later and keeps reposting
               // itself.
               if (isPlaying) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            // Only user drags seek the player, and only while this list is playing; the label
            // follows the drag either way.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

            };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            // Button state follows the service's isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());

         } else {

            // Idle state: disabled bar, zero times, no_track title, steady time view and redrawn
            // rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            showTimeView();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

         }
      }

   }

   /**
    * Polls the service every 1000 ms while it plays; the loop ends when the service is not
    * playing, the seek bar is cleared in onStop, or the service reference is gone.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int seekTime = audioService.getCurrentPosition();
               if (seekTime != -1) {
                  seekBar.setProgress(seekTime);
                  setCurrentTime(TimeFormat.format(seekTime));
               } else {
                  seekBar.setProgress(seekTime);
                  setCurrentTime("0:00");
               }
               // Reposting is decided after each update, so a pause lets the loop end after one
               // last refresh.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   private void loadPlaylist(long playlistMaxAge) {
      // Asynchronous: the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
      // triggers an expansion.
      Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.action.LOAD", null,
         this, Audio431146_PlaylistManager.class);
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431146_playlist.json");
      // The maximum age in milliseconds is passed as given; callers use 0 or one day.
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
      startService(intent);
   }

   //
   // save the playlist to a JSON file
   //

   private void savePlaylist() {
      Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431146.PlaylistManager.action.SAVE", null,
         this, Audio431146_PlaylistManager.class);
      intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431146_playlist.json");
      // The manager saves whatever is its current playlist, so this screen's list is set there
      // before the SAVE action starts.
      Audio431146_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // The pause button shows only when playing and the service's list is this one; in every
      // other case the play button shows.
      boolean isPlayerRunning = isPlaying && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayerRunning) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayerRunning) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         // Shuffle on recolors the icon with the accent; off, or any other mode, restores the
         // shuffle drawable with the tint.
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorShuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicatorShuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorShuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
         // drawable but in the accent, so both active modes stand out from OFF.
         switch (repeatMode) {
            case OFF:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorRepeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicatorRepeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // One toast is created and reused, so quick toggles replace the message instead of
         // queueing new toasts.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void setTotalTime(String timeFormat) {
      // Found lazily; layouts without the view ignore the call.
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeFormat);
      }
   }

   private void setCurrentTime(String timeFormat) {

      // The lookup here is what lets the blink runnable and showTimeView act on the view later.
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeFormat);
      }

   }

   private void setTrackTitle(String trackTitle) {

      // statusText is updated even when no title view exists, so saved state and later checks
      // still see the text.
      statusText = trackTitle;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(trackTitle);
      }

   }

   private void showTimeView() {
      // Stops any blink and makes the time visible again; nothing happens before the view has been
      // looked up.
      if (blinkHelper != null && currentTimeView != null) {
         blinkHelper.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // reset the seek bar and current time after the player stopped
   private void resetSeekBar() {
      // Looks the seek bar up again if onStop cleared it.
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void startBlinking() {
      // Started on pause; showTimeView and onDestroy stop it.
      if (blinkHelper != null) {
         blinkHelper.start();
      }
   }

   // true if the cache holds an existing file for the given cache file name
   private boolean isCachedFileExisting(String cacheFileName) {
      // False without a cache service or with an empty file name; otherwise the service resolves
      // the name to a path and the file's existence decides.
      return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
         && new File(audioCacheService.getFilePath(cacheFileName)).exists();
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   //
   // bring the cache states of the playlist items in line with the player and the cached files
   //
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set before execute; the background work reads the playlist and both services through it.
       */
      Audio431146 activity;

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // Rows are redrawn only if a cache state changed and the task was not cancelled by
         // onStop.
         if (!isCancelled() && changed && activity.playlistView != null) {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      /**
       * Walks the playlist once and corrects each tracked item's cache record: persisted flags
       * against the files present, queued items started, stale playing marks stopped, and the
       * service's current item marked with its live state. Returns whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // Both conditions are read once for the whole walk.
            boolean storageAvailable = NetworkUtils.isStorageAvailable();
            boolean downloadAllowed = NetworkUtils.canDownload();
            if (activity.audioService != null) {
               boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // For another list the current item is the empty item, so no row counts as current.
               AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               // The loop checks isCancelled on each step so onStop can end it early.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.isSameTrack(currentItem);
                     // Only items the cache service tracks get their file state checked.
                     if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           // A cached item whose file is gone, or whose storage is unavailable, is
                           // marked not persisted.
                           if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
                              activity.audioCacheService.setPersisted(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A downloaded item not yet marked cached is marked persisted if its
                           // file exists, otherwise reset to NONE.
                           if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                              activity.audioCacheService.setPersisted(uri, true);
                           } else {
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading when downloads are allowed and the item
                        // is downloadable and not live.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              activity.audioCacheService.download(track.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!isThisPlaylist || !isCurrent)) {
                           // A PLAYING or STREAMING mark on any row other than the service's
                           // current one is turned into STOPPED.
                           activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while playing and
                     // PAUSED while paused; any other state leaves it unchanged and does not count
                     // as a change.
                     if (isThisPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the player service only file state is corrected; playback marks are left
               // as they are.
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A cached item with its file present is skipped; otherwise it is marked
                        // not persisted.
                        if (cacheItem.cached) {
                           if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setPersisted(uri, false);
                        } else {
                           // Only DOWNLOADED items are corrected here: persisted if the file
                           // exists, NONE otherwise.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                              activity.audioCacheService.setPersisted(uri, true);
                           } else {
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         // The boxed result reaches onPostExecute, which unboxes it.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }
   }

}
