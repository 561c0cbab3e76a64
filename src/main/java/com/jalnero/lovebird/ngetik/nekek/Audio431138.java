/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, driving playback through a bound AudioService and download state through a
 * bound AudioCacheService. The playlist is built at once from resource arrays, or for expandable
 * lists comes from Audio431138_PlaylistManager, which loads, expands and saves a JSON file and
 * answers with local broadcasts. onStart binds both services and registers four receivers, onStop
 * releases them, and CacheSyncTask runs once both connections exist. Row long-presses offer track
 * info, ringtone, notification and alarm setting behind permission steps, sharing, caching and
 * per-track playback; shuffle and repeat persist in shared preferences.
 */
package com.jalnero.lovebird.ngetik.nekek;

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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons wired in onCreate and is passed to
 * PlaylistAdapter as its item click and item long-click listener, so row events come back into
 * this activity.
 */
public class Audio431138 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    
    /**
     * Holds the track rows. Its adapter is a PlaylistAdapter created once by refreshAdapter and
     * afterwards only given new playlists, so code reading getAdapter() must allow null until the
     * first playlist has been shown.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaylistState for the first fully visible row, and used by refreshAdapter to
     * scroll back to the row saved last time.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * True while the track info dialog (id 2) is meant to be up. It is saved across recreation so
     * onPrepareDialog refills the dialog, and the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this set, and both the start and stop
     * paths clear it once the menu item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; set for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list that the playlist manager must load or expand,
     * as Playlist.isExpandable decides; it switches onCreate, onRestart and onStop onto the
     * manager path.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The list shown in the adapter. It may be replaced by the service's own instance when both
     * are the same playlist, or by the manager's list when a load or expand broadcast arrives, so
     * no other code should keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * When set and no auto-play index is pending, track 0 starts once both the playlist and the
     * service are present; it is cleared after that one use.
     */
    private boolean resumeFromStart;
    private CacheConnectionHelper playlistHelper;
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * after onDestroy but kept across onStop, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Taken from the cache binder; while it is null, download and delete requests fall back to
     * starting AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private Audio431138.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio431138.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio431138.AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True between onServiceConnected and onStop or a disconnect; startCacheSync needs it together
     * with cacheBound.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * True from the bindService call until onStop. With serviceBound it keeps onStart from binding
     * twice, and it lets onStop unbind a connection that has been requested but has not arrived
     * yet.
     */
    private boolean serviceBinding;
    
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * A URI equal to this one makes isNewTrack false, so a live stream's metadata fetch is skipped
     * and empty info is shown. Being volatile, a write from another thread is seen by the next
     * read. It is saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    
    /**
     * The six trackInfo text fields hold the content of the track info dialog: showTrackInfo fills
     * them, onPrepareDialog renders them, and onSaveInstanceState carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, captured on save and reapplied by a posted
     * scrollTo; showTrackInfo resets it to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. Context-menu group 6 sets it, preparing dialog 3
     * reads it, and showing the info or cancelling the fetch clears it; a non-null saved value
     * tells onCreate that a fetch was running.
     */
    AudioItem pendingTrack;
    /**
     * Created by startCacheSync and cancelled in onStop, so a sync does not keep reading the
     * services after they are unbound.
     */
    private Audio431138.CacheSyncTask cacheSyncTask;
    /**
     * The running metadata fetch behind dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Reread from PodcastPreferences on every start.
     */
    private PlayerType playerType;
    
    /**
     * The refresh action from the options menu, or null before the menu is built or when refresh
     * is removed; startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Resource id of the app title used in share fallbacks, resolved in onCreate when still -1.
     */
    int appTitleId;
    /**
     * One Toast reused for every message, so rapid shuffle or repeat taps replace its text instead
     * of queuing a separate toast per tap.
     */
    private Toast toast;
    
    /**
     * primaryColor tints the play, pause, previous and next icons, the time and title texts, and
     * an active shuffle or repeat indicator; secondaryColor tints an inactive indicator.
     * applyThemeColors sets both.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Background of the music controls, set only by onToolbarSwatchReady when it receives a value
     * other than -1.
     */
    private int controlsBackgroundColor;
    
    private static boolean defaultEnabled = true;
    /**
     * Feature switches, all on from the constructor: each of the first four gates one context-menu
     * entry and its handler, and shareMenuEnabled decides whether the toolbar share action is kept
     * or removed.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    
    /**
     * Views cached after their first lookup. onStop and playTrack drop seekBar or trackTitleView
     * so the next update finds them again, and updatePlaybackUi looks up seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The pending ringtone request: the first holds 1, 2 or 3 for ringtone, notification or alarm,
     * the same numbers as the context-menu groups and the permission request codes, and the second
     * holds the track index; -1 in both means nothing is pending. Together they carry the choice
     * across the permission prompt and the settings screen.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionValue;
    
    /**
     * Local broadcast manager that all four receivers are registered with; onCreate sets it, so
     * onStart depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Blinks the current-time text while playback of this list is paused; Paused states start it,
     * and stopBlinking and onDestroy stop it.
     */
    private Blinker blinker;
    /**
     * Which visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean timeBlinkOn;
    
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the metadata fallbacks post their dialog work through it.
     */
    private final Handler uiHandler;
    /**
     * Refreshes the seek bar and current time once a second while the service plays, and stops
     * rescheduling itself when playback stops or the seek bar has been dropped.
     */
    private Runnable progressUpdater;
    
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra. Whichever of onServiceConnected
     * and refreshAdapter first has both a playlist and a service consumes it once and resets it to
     * -1.
     */
    private int autoPlayTrackIndex;
    
    /**
     * Both connections are created once in the constructor and reused for every bind and unbind,
     * since unbindService must receive the same object that bindService was given.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    
    /**
     * Sentinels are set here: -1 marks no title id, no pending permission, no rotation and no
     * auto-play index.
     */
    public Audio431138() {
        super();
        appTitleId = -1;
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
        needRefreshAction = false;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start from the same fixed value until applyThemeColors sets them from the
        // theme or the toolbar swatch.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        timeBlinkOn = false;
        uiHandler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        playbackConnection = new ServiceConnection() {
            // Runs when the playback service is bound. It refreshes the controls, then reconciles
            // playlists: if the service holds the same playlist, this screen adopts the service's
            // instance and pushes it to the adapter; if the service holds none or an empty one, it
            // receives ours. A service holding a different non-empty playlist keeps it, and this
            // screen keeps its own list too.
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder must be a ServiceBinder, whose serviceRef yields the service object;
                // any other binder type fails the cast.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                // A paused state of this list that is already in place when binding completes
                // starts the time blink here, because the receiver only reacts to state broadcasts
                // it is sent.
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // From here this screen works on the object the service returned, so
                            // the adapter shows the service's own current index and order.
                            playlist = servicePlaylist;
                            // Clears the service's resume position and resume flag, the same reset
                            // that every hand-over in this class performs.
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service had no playlist or an empty one, so it is given this
                        // screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // Example: AutoPlayTrack 2 with the service stopped plays track 2, while a
                    // service paused on this same list keeps its track; either way the index is
                    // consumed below.
                    if (autoPlayTrackIndex >= 0) {
                        // As in refreshAdapter: a track running from this list is not restarted.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        resumeFromStart = false;
                    }
                    else if (resumeFromStart) {
                        playTrack(0);
                        resumeFromStart = false;
                    }
                }
                // Indicators are redrawn from the stored modes, and the cache sync is attempted;
                // it only runs if the cache service has connected as well.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                startCacheSync();
            }
            
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; the audioService reference is kept, so later null
                // checks still pass against the old object.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            // Runs when the cache service is bound: selects the shared cache file, hands the
            // per-screen cache file name to mergeAndDelete, and then tries the cache sync, which
            // also needs the playback service.
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio431138_cache.dat");
                startCacheSync();
            }
            
            public final void onServiceDisconnected(final ComponentName name) {
                // Clears the bound flag and playlistHelper; cacheService itself stays assigned.
                cacheBound = false;
                playlistHelper = null;
            }
        };
        // Toggles the current-time text between VISIBLE and INVISIBLE. INVISIBLE keeps its
        // space, so the controls do not shift while blinking.
        blinker = new Blinker(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flipping after each change alternates the two visibilities on successive
                    // ticks.
                    timeBlinkOn = !timeBlinkOn;
                }
            }
            
        });
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 gets its own branch: the text shows 0:00 instead of a
                        // formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Rescheduling through the seek bar ties the loop to that view: once
                        // playback stops, or onStop drops seekBar, the next run posts nothing
                        // more.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
            
        };
    }
    
    // Runs the cache synchronization once both services are bound, from whichever binds second.
    private void startCacheSync() {
        if (this.serviceBound && this.cacheBound) {
            // A new task is made per call, since an AsyncTask can be executed only once; its
            // activity reference goes in through the audio field before execute.
            this.cacheSyncTask = new Audio431138.CacheSyncTask();
            this.cacheSyncTask.audio = this;
            this.cacheSyncTask.execute();
        }
    }
    
    protected boolean isParentReachable() {
        return Audio431138.parentHelper.isReachable(this, "material");
    }
    
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio431138_activity_title);
    }
    
    protected boolean isDetailActivity() {
        return false;
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the screen in a fixed order: the controls stub is inflated before the buttons are
     * looked up, the list is set up before any playlist reaches refreshAdapter, saved state is
     * read before the playlist source is chosen because it decides the load age, and theme colors
     * are applied last onto views that now exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // Must be set before onStart, which registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
        this.setToolbarTitle(R.string.Audio431138_activity_title);
        
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        // The controls come from a ViewStub; once it is inflated, findViewById reaches the buttons
        // inside it.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // When inflation gives no view, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // A button already cached skips the lookup; every control that exists gets this activity
        // as click listener, and a missing one is simply left without.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        
        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        // -1 means not yet resolved. The value is later passed to AppUtils.getAppTitle for share
        // fallbacks.
        if (appTitleId == -1) {
            appTitleId = AppUtils.getDefaultTitleId(this);
        }
        
        // fetchingTrackInfo records that a metadata fetch was running when the state was saved.
        boolean fetchingTrackInfo = false;
        // The keys read here are the ones onSaveInstanceState writes; a key renamed on one side
        // only comes back as null, false or 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A saved pending track means the metadata fetch was running when the state was saved;
            // that selects a zero max age for the load below.
            if (this.pendingTrack != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text goes back onto the title straight away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        this.resumeFromStart = false;
        
        // With the manager idle, this screen decides how to get its playlist; while the manager is
        // loading or expanding, its result is awaited instead of starting another request.
        if (!Audio431138_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio431138_track_types, R.array.Audio431138_track_files);
            
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // The allowed age of the saved list is one day, 86,400,000 ms = 24 × 60 × 60 ×
                // 1000; when the track info dialog was showing or its fetch was pending, 0 is
                // passed instead.
                if (!this.showingTrackInfo && !fetchingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that needs no manager is built synchronously from the resource arrays.
                // Its id string is the one expandPlaylist gives its builder, and the modes come
                // from the stored preferences.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio431138/playlist_858201_671315_431138";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio431138_track_files, R.array.Audio431138_track_titles, R.array.Audio431138_track_descriptions, R.array.Audio431138_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshAdapter();
            }
        }
        else {
            // Without saved state the expandable flags are computed here; with saved state the
            // restored values are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio431138_track_types, R.array.Audio431138_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio431138_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
            // The list the manager holds shows until its broadcast brings the new one.
            this.playlist = Audio431138_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshAdapter();
            }
        }
        
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        
        // Records the display rotation; if the window manager returns no display, the field keeps
        // -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        
        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Sets primaryColor and secondaryColor, then tints the controls. With color -1 the primary
     * comes from the toolbar_theme attribute, and if that attribute is missing the previous
     * primaryColor stays. secondaryColor starts equal to primary and is replaced by the theme's
     * secondary when the attribute exists. Play, pause, previous, next and the texts take primary;
     * both indicators take secondary here, and the indicator update methods later choose per mode.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * Receives the toolbar swatch colors: a controls color other than -1 paints the controls
     * background, and the toolbar color is forwarded to applyThemeColors, where -1 again means the
     * theme default.
     */
    protected void onToolbarSwatchReady(final int controlsBackgroundColor, final int toolbarColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(toolbarColor);
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds both services, registers the four local receivers, and redraws the controls. After a
     * stop and restart the old audioService reference is still set, so the controls can show its
     * state before the new connection arrives.
     */
    protected void onStart() {
        super.onStart();
        // The player type is reread on every start, so a changed preference applies when the
        // screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither bound nor already binding, so repeated starts do not
        // stack connections.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever its flag is clear; onStop unbinds it on every stop.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all four, so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio431138.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results for this screen's action prefix: loaded, not loaded, saved,
            // expanded and error, all handled by PlaylistManagerReceiver.
            final IntentFilter intentFilter3 = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio431138.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new Audio431138.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        this.updatePlaybackUi();
    }
    
    /**
     * On return to a stopped screen an expandable list is refreshed from the manager's status:
     * EXPANDED starts a new expansion and SAVED reloads the file with the one-day age; any other
     * status leaves the list as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio431138_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Saves the scroll position and playback index whenever the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, and drops cached
     * views.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio431138_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync loop checks isCancelled before each track, so cancelling here ends it at the
        // next track.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A binding still in progress is unbound too, since bindService has already registered the
        // connection.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onStart always binds, so the binding is released even before it connects
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Dropping these views makes the next update look them up again, and a progressUpdater run
        // that is already posted finds seekBar null and stops.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh spinner and clears any deferred start.
        this.stopRefreshAnimation();
    }
    
    protected void onDestroy() {
        // A paused track's blink stops with the screen.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        // audioService is dropped only here, not in onStop.
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is stored only when set; its presence on restore tells onCreate a
        // fetch was running.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists; otherwise no offset key is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The manager's
     * current playlist is first set to one built with this screen's id, modes and owner class but
     * no tracks added here, then the manager is started with the array ids, the file name and
     * SAVE_AFTER_EXPANDING set. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio431138_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio431138/playlist_858201_671315_431138";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio431138_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431138_track_files);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431138_track_titles);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431138_track_descriptions);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431138_track_types);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431138_playlist.json");
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Shows the current playlist, restores the saved scroll row, and then consumes a pending
     * auto-play or resumeFromStart request if a service is set. With no RecyclerView it returns at
     * once, and with no playlist or service the start request stays pending for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created on the first call and only handed new playlists afterwards,
            // so the same adapter instance serves the screen from then on.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio431138));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; with nothing stored the list starts at
            // row 0.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrackIndex >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Example: with auto-play index 3, a stopped service plays track 3 and a service
            // paused on another list switches to track 3, while a service that is playing, or
            // paused on this list, is left alone.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            // Cleared whether or not playback started, so the request acts once.
            this.autoPlayTrackIndex = -1;
        }
        else {
            if (!this.resumeFromStart) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.resumeFromStart = false;
    }
    
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio431138.getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Starts playback of one track: marks it current in this screen's playlist, hands that
     * playlist to the service, and sends the play action with the index. It returns early when the
     * adapter has no item at that index or no service is set, after the current index has already
     * been moved.
     */
    private void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(currentTrack) : null;
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setResumePlayback(false);
        // The intent names the service's own class and play action, and TRACK_INDEX tells it which
        // track to play.
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", currentTrack);
        this.startService(intent);
        // Dropping the title view makes updatePlaybackUi rewrite the title from the service's
        // now-playing text.
        this.trackTitleView = null;
        // When unbound, the same intent is used to bind and onServiceConnected refreshes the
        // controls on arrival; when bound, they are refreshed now.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updatePlaybackUi();
        }
    }
    
    /**
     * Preferences file named for the audio activity and shared by any screen opening the same
     * name; it holds REPEAT_MODE and PLAYLIST_MODE, unlike getPreferences, whose file is private
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode everywhere it lives, in the service, the playlist, the indicator and
     * the stored preference, so a later getRepeatMode returns it; commit writes synchronously
     * before returning. The toast appears only for non-empty text, so menu callers pass null for
     * none.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the
     * indicator, and stores it. Choosing SHUFFLE shuffles this screen's list, then shuffles the
     * service list only when this screen has no playlist or the two orders differ, so a list
     * already in our order, such as the same object, is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * Resolves the repeat mode with the stored preference first. With no stored value the default
     * name OFF is parsed; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same resolution as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Writes the first fully visible row, and when a playlist exists its player state and current
     * index, to this activity's own preferences; nothing is written without a layout manager.
     * Example: when no row is completely visible, -1 comes back and 0 is stored.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The share action is always shown in the app bar, or removed
     * when disabled.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now that the item is there.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Mode selections clear handled, so the superclass also receives
        // them.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Refresh saves the scroll position and starts a new expansion, whose spinner the
            // PLAYLIST_EXPANDED or ERROR broadcast stops.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio431138.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Stop is sent only when a service is set, and the item counts as handled either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat entries apply only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text is built in order of preference: the service's now-playing text,
                // unless it is the no_track placeholder, plus a shareable URI of its current item;
                // else a description of this playlist's current track; else the app title.
                // Example: now playing "Song" with shareable URI u gives the listening_to text for
                // "Song", a space, then u; with no usable now-playing text it is u alone.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        String prefix = shareText;
                        if (shareText.length() > 0) {
                            prefix = shareText + " ";
                        }
                        shareText = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String text = shareText;
                // Empty text falls back to the listening_to text built with the app title.
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppTitle(this, this.appTitleId) });
                }
                // The text goes out as a plain-text ACTION_SEND intent started directly.
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            // Shows the no_current_track message in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * True only when this screen's playlist is the one the service plays; playback broadcasts,
     * seeking, previous, next and the pause button all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Group ids set here are read by onContextItemSelected: 6 is track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11-19 the cache and playback entries. The item id is the track index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // An invalid index produces no entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as isPhone reports it.
            if (this.ringtoneEnabled && this.isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, each offered only where its handler acts.
            if (item != null) {
                // The download state and cached flag come from the bound cache service; without it
                // the state is null and cached is false, so of the cache entries only the download
                // ones can appear.
                final CacheItem.CacheState cacheState = (this.cacheService != null) ? this.cacheService.getCacheItem(item.uri).state : null;
                final boolean cached = (this.cacheService != null) && this.cacheService.isCached(item.uri);
                // current holds only when the service plays this list and this row is its current
                // index, so audioService is non-null wherever it is read below.
                final boolean current = this.isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
                // A queued or downloading track offers only cancel; otherwise a downloadable,
                // non-live, uncached track offers both download entries.
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cached) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                // A row that is not the service's current track, or any row while the service is
                // stopped, gets Play; the current track gets Resume or Pause by state, plus Stop
                // and Restart.
                if (!current || this.audioService.isStopped()) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                else {
                    if (this.audioService.isPaused()) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                    }
                    else if (this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }
    
    /**
     * Dispatches a context-menu choice by group id, with the track index as item id. Groups 6 and
     * 1 to 4 are handled by the outer switch, whose default hands 11 to 19 to the inner switch,
     * and any other group goes to the base class. Every handled group returns true even when a
     * check fails and nothing happens.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId) {
            default: {
                switch (groupId) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    case 19: {
                        // Deletes the cached copy through the bound service, or by starting
                        // AudioCacheService with the DELETE action and the URI when unbound.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCache(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 18: {
                        if (this.audioService == null || this.playlist == null) {
                            return true;
                        }
                        // Restart: for the service's current track the service seeks to 0 and the
                        // cached position resets; for another track only the cached position
                        // resets. Rows are redrawn either way so the change shows.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                            }
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                            return true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                            return true;
                        }
                        else {
                            return true;
                        }
                    }
                    case 17: {
                        // Stop and pause act only on the track the service is playing from this
                        // list; for any other row the choice does nothing.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 15: {
                        // Resume and Play both go through playTrack, which sends the play action
                        // with that index.
                        this.playTrack(itemId);
                        Audio431138.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    case 14: {
                        this.playTrack(itemId);
                        Audio431138.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    case 13: {
                        // Cancel needs the bound cache service; without it nothing is sent.
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                                return true;
                            }
                            return true;
                        }
                        else {
                            return true;
                        }
                    }
                    case 12: {
                        // Plain download goes through the bound service, or by starting
                        // AudioCacheService with the DOWNLOAD action, the URI and AUTOPLAY false.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Download and play: a PLAY intent for this track, wrapped in a
                                // PendingIntent, travels with the download request, together with
                                // a second PendingIntent that reloads this screen's playlist file.
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // because the system treats PendingIntents with equal intents and
                                // equal request codes as the same one.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX", Audio431138_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio431138_PlaylistManager.createLoadIntent(this, "Audio431138_playlist.json");
                                playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // A null PendingIntent leaves nothing to run after the download,
                                // so the error toast is shown instead.
                                if (autoplayIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }
                                    Audio431138.getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
            // Track info: the chosen item becomes the pending track and the progress dialog opens;
            // preparing dialog 3 then starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrack = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm share one flow: with write-settings access the
            // storage permission step runs next, otherwise the user is first sent to the system
            // write-settings screen. The group number travels along as the request kind.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSave(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSave(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSave(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            // Sharing a single track: describeTrack builds the text with the app title as
            // fallback, and a missing item or playlist shows an error instead of sharing.
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppTitle(this, this.appTitleId) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
        }
    }
    
    /**
     * Second step of the ringtone flow. The request kind and track index are stored, then storage
     * permission is checked. Without it the rationale dialog or the system prompt takes over,
     * using the kind as request code so onRequestPermissionsResult can map it back; with it the
     * sound is set at once and the pending fields are cleared. Example: kind 2 for track 5 sets
     * track 5 as the notification sound.
     */
    private void requestPermissionAndSave(final int pendingPermissionRequest, final int pendingPermissionValue) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionValue = pendingPermissionValue;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Without the grant, this stops here and waits for
        // the dialog or the system prompt, and the pending fields carry the track to the result
        // callback.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showConfirmDialog
                        // attaches this one listener to both, so the button value is what tells
                        // them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio431138.this.pendingPermissionRequest = -1;
                                Audio431138.this.pendingPermissionValue = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field at click time, which
                                // still holds the kind stored above.
                                ActivityCompat.requestPermissions(Audio431138.this, new String[] { permission }, Audio431138.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio431138.this.pendingPermissionRequest = -1;
                                Audio431138.this.pendingPermissionValue = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio431138.this.pendingPermissionRequest = -1;
                        Audio431138.this.pendingPermissionValue = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, pendingPermissionRequest);
            }
            return;
        }
        switch (pendingPermissionRequest) {
            case 1: {
                this.setRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionValue = -1;
    }
    
    /**
     * Builds an OK/Cancel dialog whose two buttons share one listener, with a separate listener
     * for cancellation.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Maps a storage-permission result back to the sound type through the same numbers used as
     * request codes; a grant sets the pending track, a denial does nothing. The pending fields are
     * cleared afterwards for every request code, including those passed to the base class.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionValue = -1;
    }
    
    /**
     * First step of the ringtone flow on devices that lack write-settings access. After the user
     * agrees, the system MANAGE_WRITE_SETTINGS screen for this package opens with request code 50
     * and onActivityResult picks the flow up again; declining or cancelling clears the pending
     * fields.
     */
    private void requestWriteSettings(final int pendingPermissionRequest, final int pendingPermissionValue) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionValue = pendingPermissionValue;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio431138.this.pendingPermissionRequest = -1;
                        Audio431138.this.pendingPermissionValue = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
                        Audio431138.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio431138.this.pendingPermissionRequest = -1;
                        Audio431138.this.pendingPermissionValue = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio431138.this.pendingPermissionRequest = -1;
                Audio431138.this.pendingPermissionValue = -1;
            }
        });
    }
    
    private boolean canWriteSettings() {
        // Before Android M (API 23) write-settings access needs no runtime check; from M on,
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Receives the result of a metadata fetch and shows the info dialog. The task and pending
     * fields are cleared at once, and the dialog work is posted to uiHandler, where the progress
     * dialog is removed, the text fields are filled and dialog 2 is shown. The runnable uses the
     * captured pendingTrack argument because the field is already null by then.
     */
    void showTrackInfo(final AudioItem pendingTrack, final TrackInfo2 trackInfo) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    Audio431138.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by reference. Example: track "Radio" with
                    // song title "Song" gives "Radio", two line separators, then "Song"; an empty
                    // song title leaves just "Radio".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio431138.this.trackInfoTitle = pendingTrack.title + property + property + trackInfo.getSongTitle();
                        }
                        else {
                            Audio431138.this.trackInfoTitle = pendingTrack.title;
                        }
                        // The station block reads online when streamStatus is non-zero and offline
                        // otherwise, followed by lines for current and unique listeners, peak,
                        // maximum and bitrate, each after a line separator.
                        Audio431138.this.trackInfoShoutcast = Audio431138.this.getString((trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio431138.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + property + Audio431138.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + property + Audio431138.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + property + Audio431138.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
                    }
                    else {
                        Audio431138.this.trackInfoTitle = pendingTrack.title;
                        Audio431138.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; only the description comes from the item.
                    Audio431138.this.trackInfoArtist = "";
                    Audio431138.this.trackInfoAlbum = "";
                    Audio431138.this.trackInfoYear = "";
                    Audio431138.this.trackInfoDescription = pendingTrack.description;
                    // A newly shown track's info opens at the top.
                    Audio431138.this.trackInfoScrollY = 0;
                    Audio431138.this.showingTrackInfo = true;
                    Audio431138.this.showDialog(2);
                    Audio431138.this.isNewTrack(pendingTrack.uri);
                }
            });
        }
    }
    
    /**
     * True when the URI is non-null and differs from lastBadUrl. A URI equal to lastBadUrl skips
     * the fetch and shows empty info.
     */
    private boolean isNewTrack(final String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }
    
    /**
     * Creates the two managed dialogs: 2 holds the track info view, 3 is the indeterminate
     * progress shown while metadata loads; other ids go to the base class.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio431138.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio431138.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog(3) creates a fresh one and its preparation starts a new
                // fetch; with no task running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio431138.this.metadataTask != null) {
                            Audio431138.this.metadataTask.cancel(true);
                            Audio431138.this.metadataTask = null;
                            Audio431138.this.pendingTrack = null;
                            Audio431138.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Runs every time a managed dialog is shown. For 2 it copies the trackInfo fields into the
     * view; for 3 it starts the metadata fetch for pendingTrack.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is hidden with GONE when its text is null or empty, and shown with
            // VISIBLE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs on a
                        // later message after the new text has been set.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio431138.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A live stream fetches HTML metadata from its URI unless that URI equals lastBadUrl,
            // in which case empty info is shown at once. Other tracks read their metadata from the
            // file: assets through an opened file descriptor, everything else from the URI.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (this.isNewTrack(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final HtmlMetadataTask metadataTask = new HtmlMetadataTask(new TrackInfoLoadListener(this, pendingTrack));
                        (this.metadataTask = metadataTask).execute(new String[] { pendingTrack.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrack, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingTrack = pendingTrack;
                    final TrackInfoReadyCallback fileLoadListener = new TrackInfoReadyCallback(this, pendingTrack);
                    if (pendingTrack.isAsset()) {
                        final AssetLoadTask metadataTask2 = new AssetLoadTask(fileLoadListener);
                        this.metadataTask = metadataTask2;
                        try {
                            final String uri = pendingTrack.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3". A null or empty
                            // folder leaves the URI as it is.
                            // playlist is still null while a restored screen waits for its manager.
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = uri;
                            if (folder != null) {
                                path = uri;
                                if (!"".equals(folder)) {
                                    path = folder + "/" + uri;
                                }
                            }
                            metadataTask2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // fallback info is posted instead.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrack = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new FallbackTrackInfoRunnable(this, pendingTrack));
                            }
                        }
                    }
                    else {
                        final FileLoadTask metadataTask3 = new FileLoadTask(fileLoadListener);
                        (this.metadataTask = metadataTask3).execute(new String[] { pendingTrack.uri });
                    }
                }
            }
            else if (this.uiHandler != null) {
                this.uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }
    
    /**
     * Result of the write-settings screen, request code 50. If access is now granted and a request
     * is pending, the flow continues to the storage permission step; otherwise the pending fields
     * are cleared. The base class is called for every request code.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionValue != -1) {
                    this.requestPermissionAndSave(this.pendingPermissionRequest, this.pendingPermissionValue);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means the
     * device has no telephony.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * index is a playlist index and ringtoneType is 1, 2 or 4. External storage must be mounted,
     * live streams are refused, and the ringtone type is refused on devices without telephony.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. On success SetRingtoneService
        // receives the item, the playlist folder and the type, and SetRingtoneReceiver is
        // registered for its RINGTONE_SET and ERROR broadcasts.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Names a sound type for the error messages; only the three RingtoneManager types are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)". Missing parts are
     * left out along with their commas, and a shareable URI is appended after a space. With no
     * title, the URI alone is used. The result is wrapped in the listening_to string unless empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String label = title;
                // Example: no artist, album "B" and year "Y" give "T (B, Y)"; a year alone gives
                // "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        String withArtist = withDetails + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        String withYear = withArtist;
                        if (hasYear) {
                            withYear = withArtist + ", " + year;
                        }
                        withDetails = withYear;
                    }
                    else if (hasAlbum) {
                        String withAlbum = withDetails + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        withDetails = withAlbum;
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    label = withDetails + ")";
                }
                String withUri = label;
                if (audioItem.hasShareableUri()) {
                    String prefix = label;
                    if (label.length() > 0) {
                        prefix = label + " ";
                    }
                    withUri = prefix + audioItem.uri;
                }
                description = withUri;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() > 0 ? this.getString(R.string.listening_to, new Object[] { description }) : description;
    }
    
    /**
     * Handles the control buttons by view id; a null view does nothing.
     */
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and asks it to play this screen's current
                // track, or index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentTrack = 0;
                    }
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio431138.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move this screen's current index and redraw the rows, without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceSource.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step
                // per tap.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Shows the refresh spinner by expanding the refresh action view; before the menu exists the
     * request is remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the spinner when the item exists and always drops a deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Redraws the controls from the service, doing nothing when there is no seek bar view. When
     * the service plays this list, the bar is enabled with the duration as maximum, position and
     * times are set, the title is refreshed if its view was dropped or only nothing or the
     * placeholder is shown, and progressUpdater is scheduled while playing. Otherwise everything
     * resets to 0:00, no_track and the play button, the blink stops, and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; a user drag seeks the service only
                // while it still plays this list, while the time text follows the thumb in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio431138.this.audioService != null) {
                            if (Audio431138.this.isPlayingPlaylist()) {
                                Audio431138.this.audioService.seekTo(progress);
                            }
                            Audio431138.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setPlayButtonsVisible(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayButtonsVisible(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file with the given allowed age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.LOAD", null, this, Audio431138_PlaylistManager.class);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431138_playlist.json");
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Puts this screen's playlist into the manager's current slot before starting SAVE, since the
     * save request itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.action.SAVE", null, this, Audio431138_PlaylistManager.class);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431138_playlist.json");
        Audio431138_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when playback is on and the service
     * plays this list, play otherwise.
     */
    private void setPlayButtonsVisible(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE tints the current drawable with primaryColor; SEQUENTIAL and any other mode restore
     * the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * primaryColor; OFF and any other value use the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The two-argument call that follows replaces the filter set here, so
                    // primaryColor is what remains.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Ignores empty text; the Toast is created once with empty text and reused afterwards.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Stores the text in statusText even when the title view is missing, so the saved state and
     * the no_track comparisons still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Stops the blink and makes the time visible again, since the blink may have left it
     * INVISIBLE; nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the location
     * the service maps that path to.
     */
    private boolean cachedFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }
    
    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Callers assign the new list to this.playlist first, so isIdenticalTo compares the
        // service list with the new one. A different playlist in the service ends the method and
        // the service keeps its list. For the same playlist the service's index is carried over,
        // or found anew; example: the current item at service index 4 sitting at 6 in the new list
        // gives current index 6. The service's player state is copied before the hand-over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no playlist receives the new one directly, without index or state
            // copying.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the new list is searched for that item, then for its URI,
                    // and -1 remains when neither matches or there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    protected void onUserLeaveHint() {
    }
    
    /**
     * Reconciles each track's cache record with the files on disk and the service's playback
     * state, on a background thread. It reads activity fields directly through audio, which
     * startCacheSync sets. Without a playback service only the file checks run. doInBackground
     * returns whether any record changed, and onPostExecute redraws the rows if so and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio431138 audio;
        
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.audio.playlist;
            boolean changed = false;
            if (playlist != null && this.audio.cacheService != null) {
                // Storage and download conditions are read once for the whole pass.
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean canDownload = NetworkUtils.canDownload();
                if (this.audio.audioService != null) {
                    final boolean playingPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison target
                    // for isCurrent.
                    final AudioItem currentItem = playingPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.audio.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each track, so cancelling in onStop ends
                    // it at the next track.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.audio.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.audio.cacheService.getCacheItem(uri);
                                // A cached record whose file is gone, or whose storage is
                                // unavailable, is marked as not persisted.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.audio.cachedFileExists(cacheItem.fileName))) {
                                        this.audio.cacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.audio.cachedFileExists(cacheItem.fileName)) {
                                        this.audio.cacheService.setPersisted(uri, true);
                                    }
                                    else {
                                        this.audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from the record fetched at the start of this
                                // iteration.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloading is allowed; a track
                                // still marked as playing or streaming that is no longer current
                                // is set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.audio.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    this.audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // state leaves the record untouched and counts as no change.
                            if (playingPlaylist && isCurrent) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: a cached record with its file
                    // present is skipped, one without is unpersisted, and a DOWNLOADED record is
                    // persisted or reset to NONE.
                    final int size = this.audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.audio.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.audio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.audio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.audio.cacheService.setPersisted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.audio.cachedFileExists(cacheItem.fileName)) {
                                        this.audio.cacheService.setPersisted(uri, true);
                                    }
                                    else {
                                        this.audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
        
        /**
         * Runs on the main thread and redraws only for a changed, uncancelled sync while the list
         * exists.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        protected final void onCancelled() {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET".equals(action) && "com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, impose the stored repeat and shuffle modes, sync it into the service and redraw;
     * LOADED also saves it again and refreshes the controls. NOT_LOADED starts an expansion. ERROR
     * stops the spinner only for ERROR_EXPANDING, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver is decided before this.playlist is replaced, so it compares the
                // service's list with the one shown until now: true when the service has none or
                // that same playlist.
                final boolean handOver = Audio431138.this.audioService != null && (Audio431138.this.audioService.getPlaylist() == null || Audio431138.this.audioService.getPlaylist().isSamePlaylist(Audio431138.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio431138.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio431138.this.getShuffleMode();
                final Playlist currentPlaylist = Audio431138_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio431138.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    Audio431138.this.playlist.repeatMode = repeatMode;
                    Audio431138.this.playlist.shuffleMode = shuffleMode;
                    Audio431138.this.syncServicePlaylist(Audio431138.this.playlist);
                    Audio431138.this.refreshAdapter();
                    Audio431138.this.updateShuffleIndicator(Audio431138.this.getShuffleMode());
                    Audio431138.this.updateRepeatIndicator(Audio431138.this.getRepeatMode());
                    // Saves the list again with the modes just applied.
                    Audio431138.this.savePlaylist();
                    // The hand-over is repeated for a service that held no list or the old one,
                    // after syncServicePlaylist may already have passed it.
                    if (handOver) {
                        Audio431138.this.audioService.setPlaylist(Audio431138.this.playlist);
                        Audio431138.this.audioService.resumePosition = 0;
                    }
                    Audio431138.this.updatePlaybackUi();
                    // A paused service on this list starts the time blink, as onServiceConnected
                    // does.
                    if (Audio431138.this.audioService != null && Audio431138.this.isPlayingPlaylist() && Audio431138.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio431138.this.blinker != null) {
                            Audio431138.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio431138.this.expandPlaylist();
            }
            else if ("com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean handOver = Audio431138.this.audioService != null && (Audio431138.this.audioService.getPlaylist() == null || Audio431138.this.audioService.getPlaylist().isSamePlaylist(Audio431138.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio431138.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio431138.this.getShuffleMode();
                final Playlist currentPlaylist = Audio431138_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio431138.this.playlist = currentPlaylist;
                    Audio431138.this.playlist.repeatMode = repeatMode;
                    Audio431138.this.playlist.shuffleMode = shuffleMode;
                    Audio431138.this.syncServicePlaylist(Audio431138.this.playlist);
                    Audio431138.this.refreshAdapter();
                    Audio431138.this.updateShuffleIndicator(Audio431138.this.getShuffleMode());
                    Audio431138.this.updateRepeatIndicator(Audio431138.this.getRepeatMode());
                    if (handOver) {
                        Audio431138.this.audioService.setPlaylist(Audio431138.this.playlist);
                        Audio431138.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio431138.this.stopRefreshAnimation();
            }
            else if (!"com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalnero.lovebird.ngetik.nekek.Audio431138.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; valueOf throws for anything
                    // else.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio431138.this.stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            // Redraws the rows so each row's cache state follows the cache service.
            final RecyclerView.Adapter adapter = Audio431138.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Mirrors playback broadcasts onto the controls, but only while the service plays this
     * screen's list; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio431138.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
                intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on anything else,
                // including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing redraws the controls and shows pause; Paused shows play and starts
                    // the blink; Preparing sets the title from the service and resets progress;
                    // Stopped resets progress and blanks a real title, leaving the no_track
                    // placeholder as it is.
                    case Playing: {
                        Audio431138.this.updatePlaybackUi();
                        Audio431138.this.setPlayButtonsVisible(true);
                        Audio431138.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio431138.this.setPlayButtonsVisible(false);
                        if (Audio431138.this.blinker != null) {
                            Audio431138.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio431138.this.audioService != null) {
                            Audio431138.this.setTrackTitle(Audio431138.this.audioService.getNowPlayingText());
                        }
                        Audio431138.this.setPlayButtonsVisible(true);
                        Audio431138.this.stopBlinking();
                        if (Audio431138.this.seekBar != null) {
                            Audio431138.this.seekBar.setProgress(0);
                        }
                        Audio431138.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio431138.this.seekBar == null) {
                            Audio431138.this.seekBar = (SeekBar)Audio431138.this.findViewById(R.id.seekbar);
                        }
                        if (Audio431138.this.seekBar != null) {
                            Audio431138.this.seekBar.setProgress(0);
                        }
                        Audio431138.this.setCurrentTimeText("0:00");
                        Audio431138.this.setPlayButtonsVisible(false);
                        Audio431138.this.stopBlinking();
                        if (Audio431138.this.statusText != null && !Audio431138.this.statusText.equals(Audio431138.this.getString(R.string.no_track))) {
                            Audio431138.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing row follows the
                // service.
                final RecyclerView.Adapter adapter = Audio431138.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is set.
                if (Audio431138.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
                    Audio431138.this.seekBar.setProgress(position);
                    Audio431138.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped, new
                // text is blanked if a real title is already on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio431138.this.getString(R.string.no_track);
                }
                else if (Audio431138.this.audioService != null && Audio431138.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio431138.this.statusText != null && !Audio431138.this.statusText.equals(Audio431138.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio431138.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED".equals(action) && "com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio431138.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
