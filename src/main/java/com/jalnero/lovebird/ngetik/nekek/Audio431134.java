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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons and its own item click and
 * long-click listener for the playlist adapter, so row taps reach onItemClick and row context
 * menus reach onCreateItemContextMenu.
 */
public class Audio431134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    private static boolean sEnabled = true;
    /**
     * One static helper serves every instance; isParentReachable asks it whether a parent screen
     * of type "material" can be reached.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    int appTitleId;
    private int toolbarColor;
    /**
     * Context-menu group id (1 ringtone, 2 notification, 3 alarm) of a sound change still waiting
     * on a permission or on the write-settings screen, or -1 when nothing waits. It is also passed
     * as the permission request code, so onRequestPermissionsResult can tell the sound types apart
     * by code alone.
     */
    private int pendingPermissionType;
    /**
     * Playlist position that goes with pendingPermissionType; both are reset to -1 together
     * whenever the flow finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
     * one on screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and updatePlayerState
     * and the receivers compare it with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Tint for the main controls and time labels, filled by applyToolbarColors; updateShuffleIcon
     * and updateRepeatIcon use it to mark an active mode.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived from
     * primaryColor through the toolbar theme.
     */
    private int secondaryColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop or a disconnect;
     * startCacheSync needs it together with bound.
     */
    private boolean cacheBound;
    /**
     * True only between the player connection's onServiceConnected and onStop or
     * onServiceDisconnected.
     */
    private boolean bound;
    /**
     * Set when bindService is called for the player and cleared in onStop; it stops onStart from
     * binding again while a connection is still pending.
     */
    private boolean binding;
    private boolean showRingtone;
    private boolean showNotification;
    private boolean showAlarm;
    private boolean showShare;
    private boolean showShareAction;
    /**
     * Current phase of the blinking time label; the blinker runnable reads it to choose VISIBLE or
     * INVISIBLE and then flips it.
     */
    private boolean blinkOn;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Created in the constructor, so its posts run on the thread that built the activity;
     * background metadata callbacks use it to reach the dialogs.
     */
    private final Handler handler;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and applied
     * after the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo or the tag listener fills them,
     * onPrepareDialog reads them, and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo" and, when restored, makes onCreate treat the info dialog as pending.
     */
    AudioItem pendingItem;
    /**
     * The lookup task that is running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Volatile; written by the HtmlMetadataTask status callback and read by isNewMetadata and
     * onSaveInstanceState, so a uri that gave a bad or missing page is not queried again.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays need the playlist manager service, so the list is loaded from,
     * expanded into and saved to "Audio431134_playlist.json" rather than built in onCreate.
     */
    private boolean playlistExpandable;
    private int rotation;
    private boolean retainingInstance;
    /**
     * Playlist position from the launching intent's "AutoPlayTrack" extra, or -1. refreshList or
     * the player connection uses it once and then sets it back to -1.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator while the
     * playlist expands; null before the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshItem request made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Both dialog buttons clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be swapped for the service's own instance when
     * both hold the same playlist, and the manager broadcasts replace it.
     */
    private Playlist playlist;
    private CacheConnectionHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Drives the blinking of the current-time label while this playlist's track is paused;
     * stopBlinking ends it and makes the label visible again.
     */
    private Blinker blinker;
    private boolean playFirstTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-reposting progress tick started by updatePlayerState while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Field defaults: -1 marks "none" for the pending permission, autoplay track and rotation, and
     * the service and receiver references stay null until onStart and the connections fill them.
     */
    public Audio431134() {
        super();
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        bound = false;
        binding = false;
        showRingtone = true;
        showNotification = true;
        showAlarm = true;
        showShare = true;
        showShareAction = true;
        blinkOn = false;
        // -1 means not resolved yet. onCreate fills it from the app label.
        appTitleId = -1;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Player connection. On connect it stores the service, redraws the controls, restarts the
        // blink when this playlist is paused, reconciles the local and service playlists, runs any
        // requested autoplay and finally tries to start the cache sync.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service; its get() may give null, so every
                // later step checks audioService before using it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                bound = true;
                updatePlayerState();
                if (audioService != null && isPlaylistPlaying() && audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds this playlist, the activity adopts the
                        // service's instance so both share one current index and shuffle order,
                        // and the adapter is pointed at the same instance.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A service with no playlist, or an empty one, is given the local playlist
                        // with its resume position cleared.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    if (autoPlayTrack >= 0) {
                        // As in refreshList: a track running from this list is not restarted.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
                // The icons are redrawn from the persisted modes, and startCacheSync runs the sync
                // only if the cache service has already connected; otherwise the cache connection
                // starts it later.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // clears it.
                bound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Same binder pattern as the player connection; the cache service is told which
                // cache file is current and is given this screen's own cache file name to merge in
                // through mergeAndDelete.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio431134_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // cacheHelper is dropped along with the flag, so a later connection starts from a
                // fresh state.
                cacheBound = false;
                cacheHelper = null;
            }
        };
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // INVISIBLE rather than GONE keeps the label's space, so the time row does not
                // shift while blinking.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Each run flips the phase. stopBlinking forces VISIBLE again.
                    blinkOn = !blinkOn;
                }
            }
        });
        // Progress tick: copies the service position into the seek bar and the current-time label,
        // then reposts itself after 1000 ms only while the service is playing, so pausing or
        // stopping ends the loop at the next tick.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position;
                        position = audioService.getCurrentPosition();
                        // A position of -1 from the service means none is known; the label then
                        // falls back to "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    // Runs the cache synchronization once both services are bound, from whichever binds second.
    private void startCacheSync() {
        if (bound && cacheBound) {
            // A new task is made on every call and its activity field set before execute, because
            // doInBackground reads the playlist and both services through that reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides, from this activity and the "material" type, whether a parent screen
        // can be reached.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent classes come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio431134_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // An opaque white primary (0xffffffff) leaves the music controls background as it is; any
        // other value becomes the toolbar color and the controls background.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The accent is passed on; applyToolbarColors treats 0xffffffff as a request to take the
        // primary color from the toolbar theme instead.
        applyToolbarColors(accentColor);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One LocalBroadcastManager serves all four receivers registered in onStart and
        // unregistered in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio431134_activity_title);
        boolean trackInfoPending;
        // The player controls live in a ViewStub; inflating it here is what makes the play, pause,
        // seek bar and time views findable for the rest of the class.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With an inflated id of View.NO_ID, the inflated root keeps its own id instead
            // of taking the stub's.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; updatePlayPauseButtons fills them
        // lazily as well, and both are wired to onClick here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is looked up here and used without a null check by playTrack, onClick and
        // the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The title id is resolved once from the app label and used in share texts when no track
        // title exists.
        if (appTitleId == -1) {
            appTitleId = AppUtils.getDefaultTitleId(this);
        }
        if (savedInstanceState != null) {
            // trackInfoPending becomes true if the info dialog was showing or a lookup was
            // running, which later makes the playlist load use a maximum age of 0 instead of a
            // day.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is written to the title view straight away, so the screen
            // shows it before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Without the extra, autoPlayTrack stays -1 and no track starts on its own.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // When the manager is idle, the list is either loaded from its saved file (expandable
        // arrays) or built here from the resource arrays and shown at once; when the manager is
        // busy, the screen shows the manager's current list and waits for its broadcast.
        if (!Audio431134_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio431134_track_types, R.array
                    .Audio431134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load allows a saved file up to 86400000 ms (24 hours) old, or passes 0 when
                // the track-info dialog is showing or pending.
                loadPlaylistFile((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist with this same id string, so lists from both
                // paths carry one id.
                playlistBuilder.id = "Audio431134/playlist_858201_671315_431134";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio431134_track_files, R.array
                        .Audio431134_track_titles, R.array.Audio431134_track_descriptions, R.array
                        .Audio431134_track_types);
                // Shuffle and repeat come from the persisted preferences so a rebuilt list keeps
                // the user's modes; the owner class name records which screen built it.
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // With saved state the restored flags are kept; only a fresh start recomputes whether
            // the arrays are expandable and whether the refresh action is needed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio431134_track_types, R.array.Audio431134_track_files);
            }
            if (Audio431134_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
            // The list the manager holds shows until its broadcast brings the new one.
            playlist = Audio431134_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is captured once, when the screen is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // As an int, -1 equals 0xffffffff, so this call takes the theme branch of
        // applyToolbarColors.
        applyToolbarColors(-1);
    }

    /**
     * Picks the primary color from the accent or from the toolbar theme, derives the secondary
     * color through the theme, then tints play, pause, previous, next, title and both time labels
     * with the primary and the shuffle and repeat indicators with the secondary.
     */
    private void applyToolbarColors(int accentColor) {
        ImageView playImageView;
        if (accentColor == 0xffffffff) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve; primaryColor then keeps its
            // earlier value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            primaryColor = accentColor;
        }
        // secondaryColor starts equal to primaryColor and only changes when the toolbar theme
        // resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }
        playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind that has not connected yet is not repeated; onStop
        // clears both after unbinding.
        if (!bound) {
            if (!binding) {
                binding = true;
                Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE makes binding create the service if it is not
                // running.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start while it is not connected; the connection
        // callback sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each one is registered once per start and stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek" +
                    ".Audio431134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek" +
                    ".Audio431134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek" +
                    ".Audio431134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek" +
                    ".Audio431134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek" +
                    ".Audio431134.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Redraws the controls from whatever service reference is held; without one they show the
        // idle state until the connection arrives.
        updatePlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's status decides the step on return: EXPANDED makes
        // the screen expand again, SAVED reloads the file allowing an age of up to 24 hours, and
        // other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio431134_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // The first fully visible row is stored so refreshList can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written to its file on every stop, unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio431134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The sync task reads services that are about to be unbound, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding covers a connection that is still pending too, because binding is set before
        // it connects.
        if (bound || binding) {
            unbindService(playerConnection);
            bound = false;
            binding = false;
        }
        // onStart always binds, so the binding is released even before it connects
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping the cached title view makes setTrackTitle look it up again and lets
        // updatePlayerState rewrite the title on the next start; the seek bar is fetched again in
        // the same way.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A paused track's blink stops with the screen.
        if (blinker != null) {
            blinker.stop();
        }
        // A running lookup is cancelled and its item cleared so nothing reopens a dialog on a
        // destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Only a lookup in progress is saved as a parcelable; onCreate reads the same key to
        // decide whether the info dialog is pending.
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog shows;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // All keys written here are read back in onCreate under the same names.
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431134_PlaylistManager.class);
        // The manager is first given an empty playlist that carries the id, modes and owner, so
        // the expanded list keeps them; the track data itself travels as resource array ids in the
        // intent.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio431134/playlist_858201_671315_431134";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio431134_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio431134_track_files);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio431134_track_titles);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R
                .array.Audio431134_track_descriptions);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio431134_track_types);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
                "Audio431134_playlist.json");
        // Saving after expanding makes the manager write the file itself, so the PLAYLIST_EXPANDED
        // branch of the receiver does not save again.
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item's spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshItem();
    }

    private void refreshList() {
        PlaylistAdapter adapter;
        int pos;
        boolean serviceHasPlaylist;
        // Without the RecyclerView there is nowhere to show the list, so nothing else runs.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the row layout; later calls only hand it the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_audio431134));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, written by
        // saveListPosition; 0 is used when nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay happens only if the service is stopped, or paused on a different playlist.
            // A paused track of this playlist is left for the user to resume. serviceHasPlaylist
            // is true when the service already holds this playlist.
            if (autoPlayTrack >= 0) {
                serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
                // Example: with autoPlayTrack 2 and the service paused on another playlist, track
                // 2 starts; if the service is paused on this playlist, nothing starts and
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // RecyclerView.NO_POSITION is -1, so taps on rows without a position are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int pos) {
        if (playlist != null) {
            // The local playlist's current index moves even if the service turns out to be
            // unavailable below.
            playlist.setCurrentIndex(pos);
        }
        // The item is looked up through the adapter; an empty adapter or position leaves playback
        // unchanged.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (audioItem != null) {
            // Without a connected service no play intent is sent at all.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);
                // The play action string comes from the service, and the position goes as the
                // track index extra.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", pos);
                startService(intent);
                titleView = null;
                // When not bound, the same play intent is used to bind again; when bound, the
                // controls are redrawn at once.
                if (!bound) {
                    binding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the icon and the preferences; the
        // service and playlist updates are each skipped when that object is missing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getRepeatMode can rebuild it with valueOf; commit
                // writes synchronously before the toast.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reshuffles the local playlist; switching back to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports that it differs from
            // the local one, so the shuffle done above is not repeated on it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Stored enum names are parsed with valueOf, which throws for a name that matches no
            // constant; OFF is the default name when none is stored.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Only when no preferences object exists does the mode come from the playlist, then the
        // service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION (-1) means no row is fully visible; position 0 is stored in
            // that case.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // With a playlist, its player state name and current index are stored next to
                    // the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareAction;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item always sits on the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered for showRefreshItem and hideRefreshItem, and a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries of the shuffle and repeat submenus follow the persisted modes each
        // time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a playlist exists; otherwise the
                // superclass decides.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.share:
                shareText = "";
                // With a current track in the service, the share text is built from the
                // now-playing text and the item's shareable uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title;
                    AudioItem currentItem;
                    title = audioService.getNowPlayingText();
                    // Empty titles and the no_track placeholder are not shared; only a real title
                    // is wrapped in the listening_to text.
                    if (!(title == null || title.length() <= 0 || title
                            .equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    currentItem = audioService.getCurrentItem();
                    // Example: title "Song" and a shareable uri give the listening_to text for
                    // "Song", a space, then the uri.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem;
                    // Without a service track, the playlist's current item is formatted by
                    // buildShareText.
                    currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }
                // With nothing to share, the text falls back to the app title in the listening_to
                // text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the method returns whatever the
                // superclass gives for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as its stop action; it is marked handled even when no
            // service is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Every entry's item id is the playlist position. The group id selects the action in
        // onContextItemSelected (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-19 cache and playback).
        if (playlist != null && playlist.isValidIndex(pos)) {
            // A row without an item still gets the generic header and the sound and share entries,
            // but no info, cache or playback entries.
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean enabled = showRingtone;
            // The ringtone entry needs the setting enabled and a device that reports a phone type.
            if (enabled && isPhoneCapable()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            enabled = showNotification;
            if (enabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            enabled = showAlarm;
            if (enabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            enabled = showShare;
            if (enabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, each offered only where its handler acts.
            if (audioItem != null) {
                // Cache state and cached flag are read only with a bound cache service; without
                // one, no cancel or delete entry appears and downloads are offered.
                CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri).state : null;
                boolean cached = (cacheService != null) && cacheService.isCached(audioItem.uri);
                // current means the service plays this playlist and this row is its current index.
                boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(pos);
                // A queued or downloading track offers only cancel; otherwise a downloadable,
                // non-live, uncached track offers download-and-play and download.
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !cached) {
                    menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, pos, 0, R.string.audio_context_menu_download);
                }
                if (cached) {
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
                }
                // Example: the current row while paused gets Resume, Stop and Restart; any other
                // row, or any row while stopped, gets Play.
                if (!current || audioService.isStopped()) {
                    menu.add(14, pos, 0, R.string.audio_context_menu_play);
                } else {
                    if (audioService.isPaused()) {
                        menu.add(15, pos, 0, R.string.audio_context_menu_resume);
                    } else if (audioService.isPlaying()) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    menu.add(18, pos, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        Intent cacheIntent;
        String text;
        // The item id is the playlist position set in onCreateItemContextMenu.
        int itemId = item.getItemId();
        // An id of -1 cannot be a position, so the superclass handles that item.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean refresh = false;
        // Only the default branch returns the superclass result; every group handled here returns
        // true.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtone) {
                    // With write-settings access the flow goes straight to the storage-permission
                    // check; otherwise the user is first asked to allow system-settings changes.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        setSoundWithWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        setSoundWithWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        setSoundWithWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // The share text for a row comes from buildShareText, falling back to the app
                // title when it is empty.
                if (showShare) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    // Opens progress dialog 3; onPrepareDialog starts the lookup for pendingItem.
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes from IdGenerator keep the play PendingIntent and the
                        // load PendingIntent apart, since PendingIntents with equal request codes
                        // and intents would be matched as one.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        text = audioItem.title;
                        intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX", Audio431134_PlaylistManager.getActionPrefix());
                        if (text != null && !text.isEmpty()) {
                            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE", text);
                        }
                        // The load PendingIntent lets the player reload this playlist from its
                        // file when the download finishes and playback starts.
                        Intent loadIntent = Audio431134_PlaylistManager.createLoadIntent(this, "Audio431134_playlist.json");
                        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play PendingIntent is sent once the download completes: it goes to
                        // the bound cache service directly or, without one, inside a DOWNLOAD
                        // intent with the autoplay flag.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download with the play
                            // PendingIntent directly; otherwise a DOWNLOAD intent with the
                            // autoplay extras starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Plain download: same checks as download-and-play, but without autoplay.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Play and resume both go through playTrack, which restarts the service on the
                // chosen index.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of this playlist in
                // the service.
                if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId))) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId))) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart seeks the current track to 0 and clears its cached position; for any
                // other row only the cached position is cleared, which needs the cache service.
                if (!(audioService == null || playlist == null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        refresh = true;
                    }
                    // Rows are redrawn so their saved positions show the reset.
                    if (refresh) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deleting goes to the bound cache service or, without one, as a DELETE intent
                // that starts it.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setSoundWithPermission(int type, int pos) {
        // The pending values are set before any check, so the permission result and the dialog
        // callbacks know which track and sound type they belong to.
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        // Without storage permission, a rationale dialog is shown first if the system asks for
        // one; otherwise the permission is requested with the sound type as the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative and positive buttons share
                        // this listener. Only the positive button keeps the pending values, for
                        // the permission result.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio431134.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Context-menu group ids map to SetRingtoneService types: 1 to 1, 2 to 2 and 3 to 4, the
        // values getSoundTypeName accepts.
        switch (type) {
            case 1:
                setSoundForTrack(pos, 1);
                break;
            case 2:
                setSoundForTrack(pos, 2);
                break;
            case 3:
                setSoundForTrack(pos, 4);
                break;
        }
        // The request finishes here, so the pending values are reset.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // cancelling by back or outside touch goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group id passed by setSoundWithPermission; codes 1
        // to 3 map to types 1, 2 and 4, and a denied result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void setSoundWithWriteSettings(int type, int pos) {
        // The pending values stay set while the system screen is open; onActivityResult reads them
        // when it returns with code 50.
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface
                .OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that grants write-settings access for this
                        // package; result code 50 brings the flow back to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no special access is needed, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The lookup is over once this runs, so its references are cleared before the dialog work
        // is posted.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog calls are posted to the handler because the callback may come from the
            // lookup task.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Without info the dialog shows the item's title and no stream section.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio431134.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Live Set" give "Radio", an empty
                        // line, then "Live Set", joined by the system line separator.
                        if (info.getSongTitle().length() > 0) {
                            Audio431134.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio431134.this.trackInfoTitle = item.title;
                        }
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        Audio431134.this.trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    // Streams have no artist, album or year, so those sections are cleared and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio431134.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    private boolean isNewMetadata(String url) {
        // Item uris equal to lastBadUrl skip the online lookup and show empty info.
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown during a
        // lookup; any other id goes to the superclass.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not reopen the dialog.
                        Audio431134.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio431134.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the dialog
                        // only when a task exists; without one, the dialog is dismissed but not
                        // removed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the info view from the trackInfo fields; id 3 starts the lookup for
        // pendingItem.
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text instead.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, divider line and text together
            // when the value is null or empty.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll offset is only restored when a description is shown, and the early
                // returns above skip it otherwise.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Scrolling is posted so it runs after the dialog has laid out its content.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // The lookup path depends on the item: live streams query their server, assets are
            // read through a file descriptor and other tracks by uri; without an item the progress
            // dialog is just removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams query the stream server unless this uri equals lastBadUrl. In
                    // that case empty info is shown at once.
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        // The listener's track-info callback feeds showTrackInfo, and its status
                        // callback records bad uris.
                        HtmlMetadataTask shoutcastTask = new HtmlMetadataTask(new HtmlMetadataTask.AudioLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                // Only the bad-page and no-page statuses set lastBadUrl; the next
                                // request for that uri shows empty info without querying.
                                if (code == HtmlMetadataTask.STATUS_BAD_PAGE || code == HtmlMetadataTask.STATUS_NO_PAGE) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri already known to be bad gets empty info at once.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                // Fills the track info fields from the loaded tags and opens the info dialog.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // With null info the title is null, so the item's own title is used below,
                        // and artist, album and year become empty strings.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        metadataTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Assets are opened through the AssetManager and the descriptor is handed to the
                // task.
                if (item.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String uri;
                        String path;
                        uri = item.uri;
                        // playlist is still null while a restored screen waits for its manager.
                        path = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "song.mp3" open "audio/song.mp3"; an
                        // empty or null folder leaves the uri unchanged.
                        if (!(path == null || "".equals(path))) {
                            uri = path + "/" + uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are read by uri.
                FileLoadTask fileTask = new FileLoadTask(metadataListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
                return;
            } else {
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Request code 50 comes from the write-settings screen opened by
        // setSoundWithWriteSettings.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With access granted and both pending values set, the flow moves on to the
                    // storage-permission step.
                    if (!(pendingPermissionType == -1 || pendingTrackIndex == -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                    break;
                }
                // Without access the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setSoundForTrack(int pos, int type) {
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position yields no item and the "could not get selected item"
                // message.
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Live streams cannot become system sounds; the message names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneCapable() || type != 1) {
                        // The ringtone type needs a phone-capable device, but notification and
                        // alarm sounds do not; the service receives the item, the playlist folder
                        // and the type.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        // The type codes are 1, 2 and 4; any other value throws IllegalArgumentException.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String buildShareText(AudioItem item) {
        // An empty string comes back for a null item, or for an item with neither title nor uri.
        String ret = "";
        if (item != null) {
            String title = item.title;
            // With no title, the raw uri is used as is, without the shareable check applied below.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    ret = item.uri;
                }
            } else {
                ret = title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Example: title "Song", album "Hits", year "1999" and no artist give "Song (Hits,
                // 1999)"; only artist "Band" gives "Song (Band)".
                if (hasAlbum || hasYear || hasArtist) {
                    ret = ret + " (";
                    if (hasAlbum) {
                        ret = ret + album;
                        if (hasYear) {
                            ret = ret + ", " + year;
                        }
                        if (hasArtist) {
                            ret = ret + ", " + artist;
                        }
                    } else if (hasYear) {
                        ret = ret + year;
                        if (hasArtist) {
                            ret = ret + ", " + artist;
                        }
                    } else if (hasArtist) {
                        ret = ret + artist;
                    }
                    ret = ret + ")";
                }
                // A shareable uri is added after one space.
                if (item.hasShareableUri()) {
                    if (ret.length() > 0) {
                        ret = ret + " ";
                    }
                    ret = ret + item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to text; an empty ret stays empty.
        return ret.length() > 0 ? getString(R.string.listening_to, ret) : ret;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, and resets the
            // resume position.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to it; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and names the new one in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the progress indicator; without a menu
        // yet the request is stored for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshItem() {
        // The flag is cleared either way, so a menu created later shows no spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerState() {
        // The seek bar is looked up again each time, because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another playlist, the controls go idle: bar off and
            // at 0, both times "0:00", the no_track title, and no blinking.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            int time;
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when no view is cached or no real status is known, so
                // error texts and stream titles from broadcasts survive a redraw.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                time = audioService.getCurrentPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormat.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTime(TimeFormat.format(time));
                } else {
                    setTotalTime("0:00");
                }
                // Only a playing service starts the one-second progress loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek only when this playlist is in the service, but the label follows the
            // drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylistFile(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the arrays in the latter case.
        Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.LOAD", null, this, Audio431134_PlaylistManager.class);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431134_playlist.json");
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.action.SAVE", null, this, Audio431134_PlaylistManager.class);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431134_playlist.json");
        // The list to save is handed to the manager through its static current playlist before the
        // SAVE intent goes out.
        Audio431134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while this playlist is playing,
        // play otherwise.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // SEQUENTIAL and any other mode reset the drawable and use the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and uses the active tint.
                    shuffleBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF gets the plain repeat icon in the inactive tint; ONE_TRACK gets the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the active tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The time and title views are cached on first lookup; onStop clears only the title view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no view exists yet, so it is saved and shown later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Only a label that has been cached can be reset to visible here.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A file counts as available only with a bound cache service, a non-empty name and an
        // existing file at the service's path.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist origServicePlaylist = audioService.getPlaylist();
            if (origServicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the local playlist (as isIdenticalTo() reports), the new
                // list replaces it as is. Otherwise the service holds another list instance. If
                // that is not even the same playlist, the method returns and the service keeps
                // what it has.
                if (!origServicePlaylist.isIdenticalTo(playlist)) {
                    if (!origServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: if the service still reports index 3 but its current item is
                    // elsewhere, the index is looked up again in the new list.
                    int oldTrackIndex = origServicePlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(origServicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Fallback lookup goes by item first, then by uri. For example, if the
                            // playing track sat at index 3 and is at index 5 in the new list,
                            // indexOf gives 5.
                            oldTrackIndex = newPlaylist.indexOf(audioItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The new list carries the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing from this playlist.
            if (isPlaylistPlaying()) {
                if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
                    intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws for any
                    // other string.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title and the pause button with the time reset;
                        // Stopped resets the time and shows play; Playing redraws everything;
                        // Paused shows play and starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // When stopped, a real title is blanked; the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayerState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                                break;
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so each row's marker follows the
                    // service.
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar follows position broadcasts only while a cached bar exists.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text is blanked while the service is
                    // stopped and a real title is already shown.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
                    // Error messages take the title slot.
                    String errString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
                    if (errString != null) {
                        setTrackTitle(errString);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the rows so each row's cache state follows the cache service.
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded or expanded lists replace the local one, get the persisted modes, go to the
            // service and redraw the list; a failed load triggers expansion.
            boolean updateForExpandedPlaylist = false;
            boolean updateForNewPlaylist = false;
            String action = intent.getAction();
            Playlist currentPlaylist;

            if ("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service is given
                // the new list only if it had none or held the same playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio431134.this.playlist))) {
                    updateForNewPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static current playlist, not from
                // the intent.
                currentPlaylist = Audio431134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the playing track selected in the new list before
                    // the adapter is refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back to its file right away.
                    savePlaylistFile();
                    if (updateForNewPlaylist) {
                        audioService.setPlaylist(Audio431134.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerState();
                    // A paused track from this playlist starts blinking again.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file can be loaded, the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, since expansion saves the
                // file itself.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio431134.this.playlist))) {
                    updateForExpandedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio431134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateForExpandedPlaylist) {
                        audioService.setPlaylist(Audio431134.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The progress spinner is hidden whether or not a list arrived.
                hideRefreshItem();
            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expanding error hides the spinner; saving and loading errors change
                    // nothing here.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the playback state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by startCacheSync; doInBackground reads the playlist and both services through it.
         */
        Audio431134 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Object[] args) {
            // refresh turns true whenever a cache state or persisted flag changes, and
            // onPostExecute redraws the rows only then.
            boolean refresh = false;
            boolean storageAvailable;
            AudioItem currentItem;
            int i;
            CacheItem.CacheState state;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            } else {
                // Storage and download availability are read once per run and apply to every
                // track.
                storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadingEnabled = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared, so no row
                    // counts as the current track.
                    currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    for (i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // Each track's state is checked while the task is not cancelled;
                            // cancelling stops the loop at the next track.
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                // A downloaded flag survives only while storage is available and
                                // the cached file exists.
                                if (cached.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                                        activity.cacheService.setPersisted(url, false);
                                        refresh = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.cacheService.setPersisted(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                state = cached.state;
                                // Queued downloads start when downloading is allowed; a row still
                                // marked playing or streaming but no longer current is set to
                                // STOPPED.
                                if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentTrack)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track is marked streaming, playing or paused from the
                            // service; in any other service state the row is skipped.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the files are checked: a cached flag without
                    // its file is cleared, and a DOWNLOADED state is made persistent or set to
                    // NONE.
                    int totalTracks = activity.playlist.size();
                    for (i = 0; i < totalTracks && !isCancelled(); i++) {
                        currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                if (cached.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPersisted(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.cacheService.setPersisted(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // The result reaches onPostExecute on the UI thread.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // A cancelled run redraws nothing.
            if (!isCancelled() && refresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
