/*
 * Shows one audio playlist and plays it through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and cached files for the same tracks. onCreate builds the
 * list from four resource arrays or, when they describe an expandable list, has
 * Audio431148_PlaylistManager load or expand it and waits for its broadcast. onStart binds both
 * services and registers four local receivers, and onStop undoes all of it, so playlist and both
 * service fields are shared state that handlers null-check. Buttons, menus and rows send intents
 * to the audio service, which answers by broadcast with state, position and titles.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener of every control button and, through the PlaylistAdapter built in
 * refreshPlaylistAdapter, as the row click and long-click listener. A row click plays that index,
 * and a long click builds the per-track context menu in onCreateItemContextMenu.
 */
public class Audio431148 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    // Context menu identifiers
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Groups 1 to 3 double as runtime-permission request codes: requestStoragePermissionForSound
     * passes the group id to requestPermissions and onRequestPermissionsResult switches on it, so
     * these three values must stay distinct. Every context menu entry carries the track index as
     * its item id and the action as its group id.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int METADATA_GROUP_ID = 6;
    private static final int CACHE_PLAY_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
    private static final int CACHE_CANCEL_GROUP_ID = 13;
    private static final int AUDIO_PLAY_GROUP_ID = 14;
    private static final int AUDIO_RESUME_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_RESTART_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;
    /**
     * Dialog ids are a separate id space from menu group ids, so the value 3 here does not
     * interact with ALARM_GROUP_ID. The finished info dialog uses this value minus one, that is 2,
     * and both onCreateDialog and onPrepareDialog switch on the pair.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult acts only on this code and then resumes the pending sound request.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    private static boolean sharedFlag = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled from the binder in audioConnection.onServiceConnected and cleared in onDestroy. Until
     * the bind completes it is null, so every handler that sends a play, pause or stop intent
     * checks it first and does nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a bind
     * that is still connecting. onStart binds only when both are false, so a second start before
     * the connection lands does not bind twice, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    /**
     * Set by cacheConnection and reset in onStop; together with serviceBound it decides in
     * startCacheSync whether the cache pass may run.
     */
    private boolean cacheBound;
    /**
     * Holds the latest CacheSyncTask so onStop can cancel it; startCacheSync replaces it each time
     * it finds both services bound.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionHelper cacheHelper;

    /**
     * Last swatch other than -1 from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int swatchColor;
    /**
     * Tint for play, pause, previous, next and the title and time texts, and also the 'on' tint of
     * the shuffle and repeat icons. applyThemeColors overwrites the starting value with a color
     * from the toolbar theme or the swatch callback.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their 'off' state. applyThemeColors first sets it
     * to themeColor and then to the theme's secondary color when the toolbar theme attribute
     * resolves.
     */
    private int accentColor = -536870913;
    private boolean serviceBindRequested = false;

    /**
     * These switches gate both the context menu entries and, a second time, their handlers in
     * onContextItemSelected, so turning one off both hides the entry and ignores a stale selection
     * of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls only the share action of the options menu; when false, onCreateOptionsMenu removes
     * that item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Title index passed to AppUtils.getAppTitle for the fallback share text; it stays -1 until
     * onCreate asks AppUtils.getDefaultTitleId.
     */
    int stationIndex = -1;

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkVisible, so successive runs alternately show and hide the
            // elapsed-time text. The visibility applied is the value before the flip, and nothing
            // happens until setCurrentTimeText has found the view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean isRetained;
    /**
     * One Toast object reused by showToast, so each new message is set on the same Toast instead
     * of creating another.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation and compared with the no_track string to decide whether the title
     * may be replaced or cleared.
     */
    private String statusText;
    /**
     * True when the track type and file arrays describe a list that the playlist manager must load
     * or expand. It picks the manager path in onCreate and onRestart and makes onStop save the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; only an expandable playlist sets it.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected play track 0; onCreate resets it to
     * false.
     */
    private boolean startFromBeginning;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType trackType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown by the adapter. It may be replaced by the manager's copy after a broadcast
     * or, in onServiceConnected, by the very instance the audio service holds, in which case index
     * and shuffle changes made here act on the service's list too.
     */
    private Playlist playlist;

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is filled and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so every start and stop pair registers it once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A Handler made with no arguments uses the looper of the thread that constructs the activity,
     * the main thread, so runnables posted from metadata callbacks touch dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Group id (1 to 3) and track index of a sound request waiting on a permission step; -1 in
     * both means nothing is pending. Every path that finishes or abandons the request resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * starts the spinner once refreshItem is found, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Track index from the AutoPlayTrack intent extra, consumed once by refreshPlaylistAdapter or
     * onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    // UI elements.
    private TextView totalTimeView;
    /**
     * View references are looked up lazily by the setters. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next update looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item; null before the menu is created or when the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset and section texts of the info dialog, kept so a recreated activity can refill
     * the same dialog; a null or empty text hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Tracks whether we are showing track info so that we can restore
    // this dialog after an orientation change.
    boolean showingTrackInfo;
    /**
     * Track whose info is being loaded; it is parcelled into the saved state so a recreated
     * activity can start the lookup again.
     */
    AudioItem pendingItem;

    /**
     * The running metadata loader, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URI of a stream whose station lookup failed, checked by hasNewTrackInfo; volatile so a write
     * made on another thread is seen by the main thread.
     */
    volatile String lastBadUrl;

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio431148_activity_title);
    }

    /**
     * Hook called by the base class. audio_main must contain the recycler, which onCreate uses
     * without a null check; the music_controls stub is optional.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title.
        setToolbarTitle(R.string.Audio431148_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // setup failed, hide the area
                stub.setVisibility(View.GONE);
            }
        }

        // Set up player buttons.
        if (playButton == null) {
            // A button may already be cached, so each is looked up only while its field is null;
            // all six controls route to onClick.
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
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Set up the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so updates need no relayout of the recycler itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only a still unset index (-1) asks AppUtils for the default.
        if (stationIndex == -1) {
            stationIndex = AppUtils.getDefaultTitleId(this);
        }

        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was
        // pending, and it selects a maximum age of 0 for the playlist load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html pairs with onSaveInstanceState; both must use the same string.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text goes straight to the title view so it shows before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A value below 0 means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // While the manager is idle the list is loaded or built now; while it is busy its current
        // list is shown and its broadcast will bring the result, so no second request is started.
        if (!Audio431148_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if we want to fetch an updated playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio431148_track_types, R.array.Audio431148_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks the manager to load the saved list with 86400000 ms (24 hours) as the
                // maximum age, or 0 when a track-info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // A non-expandable list is built synchronously from the file, title, description
                // and type arrays under the same fixed id that expandPlaylist uses; shuffle and
                // repeat come from the preferences.
                pb.id = "Audio431148/playlist_858201_671315_431148";
                Playlist.PlaylistBuilder tracks = pb.addTracks(this, R.array.Audio431148_track_files, R.array.Audio431148_track_titles, R.array.Audio431148_track_descriptions, R.array.Audio431148_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Binding only starts in onStart, so audioService is still null here and an
                // auto-play request stays pending for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these; a recreated activity keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio431148_track_types, R.array.Audio431148_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio431148_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // The list the manager holds shows until its broadcast brings the new one.
            playlist = Audio431148_PlaylistManager.getCurrentPlaylist();
            // The manager may have no list yet, in which case the adapter stays empty until the
            // broadcast arrives.
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets themeColor and accentColor, then tints every control. A color of -1 means read it from
     * the toolbar theme; opaque white is also -1 as an int, so passing white takes the theme path
     * too. Controls missing from the inflated layout are skipped.
     */
    private void applyThemeColors(int color) {
        // Without a given color, take the foreground color of the toolbar theme.
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            themeColor = color;
        }
        // accentColor starts equal to themeColor and is replaced only when the toolbar theme
        // attribute resolves, so without that attribute both tints are the same.
        accentColor = themeColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), themeColor);
        }

        // Adjust seek-and-play controls.
        ImageView play = (ImageView) findViewById(R.id.play);
        // Main controls and texts take themeColor while shuffle and repeat take accentColor;
        // updateShuffleIndicator and updateRepeatIndicator later swap between the two to show on
        // and off.
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }
    }

    /**
     * Called with the toolbar's swatch and primary colors. A swatch of -1 leaves the controls'
     * background as it is, and the primary color goes through applyThemeColors, where -1 again
     * means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // Use the swatch color as the background of the music controls.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Returns audio_event.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds both services, registers the four receivers and redraws the
     * player. bindService returns at once and the connection callbacks run later on the main
     * thread, so refreshPlayerUi here usually sees no service and shows the idle state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        trackType = PodcastPreferences.getPlayerType(this);

        // Bind (existing or new) service instance.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 and BIND_AUTO_CREATE creates the service if
            // needed; serviceBindRequested blocks a duplicate bind until onStop clears it.
            Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is false after every onStop, so each start binds the cache service again.
        if (!cacheBound) {
            bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize broadcast receivers.
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver branches on; a new broadcast
            // type needs both a filter action here and a branch there.
            IntentFilter filter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Any status change of the cache service redraws the rows.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Refresh UI.
        refreshPlayerUi();
    }

    /**
     * Runs only for an expandable list. A manager status of EXPANDED starts a new expand and skips
     * the load; SAVED reloads the saved file with the same 24-hour maximum age as onCreate; any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio431148_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the scroll position, player state and current track in this activity's own
     * preferences so refreshPlaylistAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position.
        savePlaybackPosition();

        isRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Advertising.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart set up: the list is saved for an expandable playlist, the cache pass
     * is cancelled, both services are unbound, the receivers are unregistered and the spinner is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the latest playlist, unless the manager is saving or expanding.
        if (playlistExpandable && !Audio431148_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is saving or expanding; an expand already asks
            // the manager to save when it finishes.
            savePlaylist();
        }

        // Interrupt the cache synchronization routine if it's running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service instance.
        if (serviceBound || serviceBindRequested) {
            // Unbinding drops the connection even while it is still being made, and both flags are
            // cleared so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds, so the binding is released even before it connects
        unbindService(cacheConnection);
        cacheBound = false;

        // Destroy audio service broadcast receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy set ringtone broadcast receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy playlist manager broadcast receiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Get rid of UI component references so they can be garbage collected.
        titleView = null;
        // With these nulled, refreshPlayerUi and setTrackTitle look the views up again after a
        // restart, and a running progressUpdater sees the null seekBar and stops rescheduling.
        seekBar = null;

        // stopRefreshAnimation also clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Stops the pause blink, cancels any metadata lookup and drops the service reference. The
     * saved state is written before onDestroy, so clearing pendingItem here does not lose a lookup
     * that a recreated activity will restart.
     */
    @Override
    protected void onDestroy() {
        // A paused track's blink stops with the screen.
        if (blinker != null) {
            blinker.stop();
        }
        // Cancel metadata task.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks this instance as kept across a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from its
     * scroll view only while the dialog is showing; otherwise TrackInfoScrollY is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state of track info task.
        if (pendingItem != null) {
            // Stored only when a lookup is pending; onCreate treats its presence as a dialog to
            // restore.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        // Save the information dialog state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the refresh progress should start when the action item is ready.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save whether we need to display the refresh action item in the action bar.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether this playlist is expandable.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //********** METHODS **********//

    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks but with this screen's id, modes
        // and owner class, then asks it to expand the resource arrays into it and save the result
        // to Audio431148_playlist.json. The answer comes back as PLAYLIST_EXPANDED, or as ERROR
        // with ERROR_EXPANDING, and both stop the spinner started here.
        Intent i = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio431148_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audio431148/playlist_858201_671315_431148";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audio431148_PlaylistManager.setCurrentPlaylist(pb.build());
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431148_track_files);
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431148_track_titles);
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431148_track_descriptions);
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431148_track_types);
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431148_playlist.json");
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the saved listIndex (0 if none). With a bound service it also handles a pending
     * auto-play: autoPlayTrack 2 plays track 2 when the service is stopped, or paused on another
     * list, while paused on this list or playing starts nothing. Either way the request is
     * consumed; without a bound service it waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Get or allocate the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio431148));
        } else {
            PlaylistAdapter pa = ((PlaylistAdapter) recyclerView.getAdapter());
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Restore prior scroll position, if any.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Play the requested track, or the first one if the start from beginning flag is on.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                // The same stopped-or-paused rule applies, but track 0 is played.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, startFromBeginning is left as it is.
                return;
            }
            startFromBeginning = false;
        }
    }

    // ********** LISTENERS ********** //

    @Override
    public final void onItemClick(int index) {
        // Play the selected track.
        if (index < 0) {
            // A negative index plays nothing.
            return;
        }
        playTrack(index);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current in the local list, takes the item at the same index from the adapter,
     * hands the whole playlist to the service with resume turned off and sends the play action for
     * that index. recyclerView must exist; without an adapter item or a bound service nothing
     * happens, not even a bind.
     */
    private void playTrack(int index) {

        // Update current track index in playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Pick track from adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((track != null) && (audioService != null)) {
            // Set playlist on audio service instance.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);

            // Select track in service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset display titleView so it can receive service messages.
            titleView = null;

            // Make sure audio service is bound.
            if (!serviceBound) {
                // Reached only when a service reference exists but serviceBound was reset, as
                // after onServiceDisconnected; the play intent doubles as the bind intent.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // titleView was nulled just above, so this refresh replaces the title with the
                // service's now-playing text.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preferences file that any activity of this app opening the same name shares; it holds
     * REPEAT_MODE and PLAYLIST_MODE. The scroll position goes instead to getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list, the icon and the preferences, in that
     * order, with commit writing synchronously. The toast shows only for a non-empty message,
     * which onClick passes and the options menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(r);
        }
        if (playlist != null) {
            playlist.repeatMode = r;
        }
        updateRepeatIndicator(r);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefedit = prefs.edit();
            if (prefedit != null) {
                prefedit.putString("REPEAT_MODE", r.name());
                prefedit.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Turning shuffle on shuffles the local list, then sets the same mode on the service's list
     * and shuffles that one only when there is no local list or hasSameOrder is false. Turning
     * shuffle off only sets the mode; neither list is put back in order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode s, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = s;
            if (s == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = s;
            if (s == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!p.hasSameOrder(playlist))) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(s);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefedit = prefs.edit();
            if (prefedit != null) {
                prefedit.putString("PLAYLIST_MODE", s.name());
                prefedit.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so a missing key gives OFF; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The playlist, service
     * and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode r = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            r = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            } else if (audioService != null) {
                r = audioService.getRepeatMode();
            } else {
                r = Playlist.RepeatMode.OFF;
            }
        }
        return r;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default and the same fallback chain as
     * getRepeatMode; valueOf throws for text that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode s = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            s = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            } else if (audioService != null) {
                s = audioService.getShuffleMode();
            } else {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return s;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
     * fully visible, as with an empty list, and that is stored as 0. playerState and currentTrack
     * are written only while a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ********** OPTIONS MENU ********** //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an action when enabled, the refresh item is kept only when
        // needRefreshAction holds, and a spinner requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share action item in the action bar.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share entry from menu
            menu.removeItem(R.id.share);
        }

        // Show the refresh item if expandable playlist is supported.
        if (needRefreshAction) {
            // refreshItem becomes non-null here, which lets startRefreshAnimation expand it
            // instead of deferring.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries matching the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL marks on, and any repeat mode other than ONE_TRACK or ALL_TRACKS
     * marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            Menu sub = menuItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            Menu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode r = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (r) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the handled entries. The repeat entries count as handled only while a
     * playlist exists, and the shuffle entries apply the mode but leave handled false, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can scroll
                // back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // The message is built in three tiers: the service's now-playing text, unless
                // empty or no_track, plus the current item's shareable URI; else the local current
                // item through buildNowPlayingText; else listening_to with the app title. For
                // example, text Song with shareable URI u gives the listening_to text for Song, a
                // space, then u.
                String shareMessage = "";

                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppTitle(this, stationIndex));
                }

                // Fire the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;
            // Stop goes through the service's stop action; without a bound service the entry still
            // counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is bound, a local list exists and the service holds a list
        // that isSamePlaylist matches; the receivers, seek bar and play/pause buttons use it to
        // ignore playback of any other list.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row, using the track index as every entry's item id and
     * the action as its group id so onContextItemSelected can route it. Nothing is added for an
     * invalid index or without a playlist. Cache entries follow the cache state: cancel while
     * queued or downloading, download-and-play plus download for a downloadable, non-live,
     * uncached track, and delete once cached.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Add context menu for selected track.
        if ((playlist != null) && playlist.isValidIndex(index)) {

            // Add header.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(METADATA_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Append specific options.
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry also needs a phone radio, as tested by hasPhoneService.
                menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }

            // Cache and playback entries, each offered only where its handler acts.
            if (item != null) {
                // Without the cache service cacheState is null and cached is false, so the cancel
                // and delete entries cannot appear.
                CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri).state : null;
                boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
                boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(index);
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(CACHE_CANCEL_GROUP_ID, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
                    menu.add(CACHE_PLAY_GROUP_ID, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CACHE_DOWNLOAD_GROUP_ID, index, 0, R.string.audio_context_menu_download);
                }
                if (cached) {
                    menu.add(CACHE_DELETE_GROUP_ID, index, 0, R.string.audio_context_menu_delete_download);
                }
                // current implies a bound service through isPlaylistPlaying, so audioService is
                // dereferenced only when current is true. A row that is not the service's current
                // track, or any row while stopped, gets Play; the current row gets Resume or Pause
                // plus Stop and Restart.
                if (!current || audioService.isStopped()) {
                    menu.add(AUDIO_PLAY_GROUP_ID, index, 0, R.string.audio_context_menu_play);
                } else {
                    if (audioService.isPaused()) {
                        menu.add(AUDIO_RESUME_GROUP_ID, index, 0, R.string.audio_context_menu_resume);
                    } else if (audioService.isPlaying()) {
                        menu.add(AUDIO_PAUSE_GROUP_ID, index, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(AUDIO_STOP_GROUP_ID, index, 0, R.string.audio_context_menu_stop);
                    menu.add(AUDIO_RESTART_GROUP_ID, index, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * The item id is the track index and the group the action, as set in onCreateItemContextMenu.
     * Every known group returns true whether or not it acted; an unknown group or an id of -1 goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Respond to context menu item.
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_GROUP_ID:
                    // Sound entries first need write-settings access; only once that holds does
                    // the storage-permission step run, which ends in startSetRingtoneService.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(RINGTONE_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP_ID, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(NOTIFICATION_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, index);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(ALARM_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_GROUP_ID, index);
                        }
                    }
                    break;
                case METADATA_GROUP_ID:
                    // The loader starts in onPrepareDialog when showDialog brings up the progress
                    // dialog, and it reads the track from pendingItem, so the field must be set
                    // before showDialog.
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingItem = infoItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        // The per-row share uses buildNowPlayingText alone and falls back to the
                        // app title when that gives an empty string.
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareMessage = buildNowPlayingText(shareItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppUtils.getAppTitle(this, stationIndex));
                                }

                                // Fire the intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                case CACHE_PLAY_GROUP_ID:
                    // Download-and-play builds a PendingIntent that plays this index through
                    // AudioService with the playlist id, manager prefix, title and a nested
                    // PendingIntent that loads Audio431148_playlist.json, and hands it to the
                    // cache service as the autoplay intent. Each PendingIntent gets a fresh
                    // IdGenerator request code, because with flags 0 an equal intent under the
                    // same code would return the existing PendingIntent with its old extras.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    int pendingId = IdGenerator.next();
                                    Playlist pl = playlist;
                                    String title = cacheItem.title;
                                    Intent autoplayIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY", null, this, AudioService.class);
                                    autoplayIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", index);
                                    autoplayIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                                    if (pl != null) {
                                        autoplayIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID", pl.id);
                                    }
                                    autoplayIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX", Audio431148_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        autoplayIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE", title);
                                    }
                                    Intent loadPlaylistIntent = Audio431148_PlaylistManager.createLoadIntent(this, "Audio431148_playlist.json");
                                    autoplayIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                    PendingIntent pi = PendingIntent.getService(this, pendingId, autoplayIntent, 0);
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(cacheItem.uri, false, true, pi);
                                        } else {
                                            // Without a bound cache service the same request goes
                                            // as a DOWNLOAD intent with AUTOPLAY true and the
                                            // PendingIntent attached.
                                            Intent i = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            i.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", cacheItem.uri);
                                            i.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
                                            i.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", pi);
                                            startService(i);
                                        }
                                        getAudioEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    // A plain download sends AUTOPLAY false on the fallback path
                                    // and carries no autoplay intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheItem.uri);
                                    } else {
                                        Intent i = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", cacheItem.uri);
                                        i.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CACHE_CANCEL_GROUP_ID:
                    // Cancelling needs a bound cache service; without one the selection is
                    // ignored.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case AUDIO_PLAY_GROUP_ID:
                    // Resume goes through playTrack like Play, which sets resumePosition to 0 and
                    // turns resume playback off before sending the play action.
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_RESUME_GROUP_ID:
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_PAUSE_GROUP_ID:
                    // Pause and Stop act only when the row is the current track of the list the
                    // service plays; the service's resume state is reset before the action is
                    // sent.
                    if ((audioService != null) && (playlist != null) && isPlaylistPlaying() && (playlist.isCurrentIndex(index))) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case AUDIO_STOP_GROUP_ID:
                    if ((audioService != null) && (playlist != null) && isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case AUDIO_RESTART_GROUP_ID:
                    // Restart on the current row seeks the service to 0 and zeroes the cache's
                    // stored position; on any other row it zeroes only the stored position, and
                    // only with a bound cache service. The rows are redrawn after either change.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getTrackUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CACHE_DELETE_GROUP_ID:
                    // Delete falls back to a DELETE intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(cacheItem.uri);
                            } else {
                                Intent i = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", cacheItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when already granted,
     * starts the sound service at once and clears the record. The request code is the group id, so
     * onRequestPermissionsResult knows which sound type was asked for; the rationale dialog's OK
     * uses pendingPermissionRequest, which holds the same group id.
     */
    private void requestStoragePermissionForSound(final int groupId, final int index) {
        pendingPermissionRequest = groupId;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so an
            // explanation comes first; otherwise the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio431148.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio431148.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio431148.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Each group maps to its RingtoneManager type: ringtone, notification or alarm;
            // another group starts nothing.
            switch (groupId) {
                case RINGTONE_GROUP_ID:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP_ID:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP_ID:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside tap goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is a sound group id and the first grant result decides; an empty results
     * array, which a cancelled request delivers, counts as a refusal. The pending record is
     * cleared on every path, including codes this screen does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case NOTIFICATION_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case ALARM_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and shows a rationale whose OK opens the system write-settings page for
     * this package; the result returns to onActivityResult with SET_RINGTONE_REQUEST_CODE, which
     * rechecks access and continues. Cancel or dismissal clears the record.
     */
    private void requestWriteSettingsPermission(final int groupId, final int index) {
        pendingPermissionRequest = groupId;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Ends a live-stream lookup: called from the HtmlMetadataTask listener, or directly with
     * TrackInfo2.empty() when the stream failed before. The dialog work is posted to handler so it
     * runs on the main thread whatever thread called.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // Station data is used only when info is a real result and not the shared
                    // empty instance, compared by identity. For item title Radio and song X,
                    // trackInfoTitle becomes Radio, two line separators, then X; with no song
                    // title it is just Radio. The status line reads online for any non-zero
                    // streamStatus.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                           getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                           newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                           newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                           newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                           newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Replaces the progress dialog (TRACK_INFO_PROGRESS_DIALOG_ID) with the info dialog
                    // (TRACK_INFO_PROGRESS_DIALOG_ID - 1). onPrepareDialog fills it from the trackInfo fields, so
                    // they must all be assigned before this call.
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID - 1);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI held in lastBadUrl; onPrepareDialog uses it to skip the
     * network request for a stream that already came back empty.
     */
    private boolean hasNewTrackInfo(String uri) {
        return ((uri != null) && (!uri.equals(lastBadUrl)));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service reports for it.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the track playing in the service selected in a newly loaded playlist.
    private void syncWithService(Playlist newPlaylist) {
        // Hands a newly loaded or expanded list to the service while keeping its current track. If
        // the service's list is neither the old local list (isIdenticalTo) nor a match for the new
        // one (isSamePlaylist), the method returns and the service keeps its own list. Otherwise
        // the index comes from the service's list when its item there equals the service's current
        // item, or else is searched in the new list by item, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                if (!playing.isIdenticalTo(playlist)) {
                    if (!playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list has index -1 but the service plays b.mp3, which
                    // sits at index 6 of newPlaylist, so indexOf or indexOfUri returns 6 and it
                    // becomes current. When neither search finds the track, -1 fails isValidIndex
                    // and the new list's index is left unchanged.
                    int currentIndex = playing.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(playing.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a list, and then the service
                // adopts the new list with resumePosition 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // ********** BACKGROUND THREADS ********** //

    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass that reconciles the cache service's records with the files on disk and
         * with what the audio service plays, for every track of the local list. activity must be
         * set before execute; the worker reads its fields directly and tests isCancelled each
         * iteration, so the cancel in onStop ends the loop early.
         */
        Audio431148 activity;

        /**
         * Returns Boolean true when any record changed. A record marked cached whose file is gone
         * is unpersisted, and a DOWNLOADED record is persisted if its file exists or reset to NONE
         * if not; with no storage available, validCache is false and every file counts as missing.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean haveUpdate = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean validCache = NetworkUtils.isStorageAvailable();
                boolean onWiFi = NetworkUtils.canDownload();

                int index;
                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));

                    // Off the service's list, currentTrack is an empty item, and isCurrentItem
                    // only counts together with isCurrentPlaylist.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (index = 0; (index < n) && (!isCancelled()); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {

                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.isTracked(key)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // Check that cached and downloaded files still exist.
                                if (cacheItem.cached) {
                                    boolean cached = validCache && activity.hasCachedFile(cacheItem.fileName);

                                    if (!cached) {
                                        activity.audioCacheService.setPersisted(key, false);
                                        haveUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = validCache && activity.hasCachedFile(cacheItem.fileName);

                                    if (cached) {
                                        activity.audioCacheService.setPersisted(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    haveUpdate = true;
                                }

                                // Handle queued, playing, or streaming items.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED track starts downloading only when
                                // NetworkUtils.canDownload allows it and the track is downloadable
                                // and not live. A record left PLAYING or STREAMING for any track
                                // other than the service's current one is set to STOPPED.
                                if (onWiFi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!(isCurrentPlaylist && isCurrentItem)) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        haveUpdate = true;
                                    }
                                }
                            }

                            // Update the state of the track the service is on.
                            if (isCurrentPlaylist && isCurrentItem) {

                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves its
                                // record as set above.
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    haveUpdate = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);

                                    haveUpdate = true;
                                }

                            }
                        }
                    }

                } else {

                    // Without the audio service, only check that cached and downloaded files still exist.
                    int n = activity.playlist.size();
                    for (index = 0; (index < n) && (!isCancelled()); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    boolean cached = validCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setPersisted(key, false);
                                        haveUpdate = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cached = validCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setPersisted(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    haveUpdate = true;
                                }

                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (new Boolean(haveUpdate));
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean haveUpdate = (Boolean) result;
            if (!isCancelled() && haveUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // ********** INNER CLASSES ********** //

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service plays this screen's list. For STATE_CHANGED,
         * valueOf needs the STATE extra to name a PlaybackState constant. Preparing shows the
         * now-playing text and the pause button and zeroes the seek bar; Stopped zeroes it and
         * clears a real title; Playing does a full refresh; Paused shows the play button and
         * starts the blink. Every state ends with a redraw of the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing our playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
                intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);

                // Set various UI element states based on current state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Only a real title is cleared; the no_track text stays in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position update.
                if (seekBar != null) {
                    // The position is set as progress directly, on the scale that refreshPlayerUi
                    // set with the service's duration as the maximum.
                    int pos = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
                // Example: with the service Stopped and the title showing a real track, an
                // incoming non-empty text becomes empty; a null or empty text always becomes
                // no_track.
                if ((text != null) && (text.length() != 0)) {
                    // Keep the title cleared while the service is stopped.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
                // Error information.
                String errorMessage = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title until the next text or state
                // broadcast.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ********** CONNECTIONS ********** //

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef, which may yield null, marks it bound,
        // refreshes the player and restarts the blink if this list is paused. Then it aligns the
        // lists: a non-empty service list that isSamePlaylist matches is adopted as this screen's
        // list object and given to the adapter; an empty or missing one is replaced by the local
        // list; a non-empty different list is left alone. Pending auto-play runs last, before the
        // indicators update and the cache pass may start.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refresh UI.
            refreshPlayerUi();

            // Restore the blink timer.
            if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Synchronize our playlist with the one on the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // If these playlists match, use the service's one.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Play specific track.
                if (autoPlayTrack >= 0) {
                    // Picks up an auto-play request left pending because the service was not yet
                    // bound when refreshPlaylistAdapter ran, with its rule: a track running from
                    // this list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    // Start the first track.
                    playTrack(0);
                    // Here track 0 was played without the stopped-or-paused test that
                    // refreshPlaylistAdapter applies, and the flag is then cleared.
                    startFromBeginning = false;
                }
            }

            // Update shuffle and repeat modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy, and
        // playTrack binds again because serviceBound is false.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Runs the cache synchronization once both services are bound, from whichever binds second.
    private void startCacheSync() {
        // Each call that finds both flags set starts a new task and replaces the field, so a later
        // reconnect of either service starts another pass.
        if (serviceBound && cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, selects audio_cache.dat as its current cache,
        // then calls mergeAndDelete with this screen's file, Audio431148_cache.dat, before trying
        // to start the cache pass.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio431148_cache.dat");
            startCacheSync();
        }

        // Clears the bound flag so startCacheSync will not run a pass until the next connection.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the rows so each row's cache state follows the cache service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

    // ********** UI SUPPORT ********** //

    private void startRefreshAnimation() {
        // With the refresh item present it expands the item's action view; before the menu exists
        // it only records the request in startProgressWhenReady.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and always drops a deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service, and draws nothing when the
     * layout has no seekbar. With the service playing this list the bar is enabled, its maximum is
     * the duration, and a position or duration of -1 shows 0:00; while playing, progressUpdater is
     * scheduled one second ahead. Otherwise everything resets to the idle state with the no_track
     * title.
     */
    private void refreshPlayerUi() {
        // Get reference to the seekbar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet or the current text is
                    // null or no_track, so an error or other text shown earlier survives a
                    // refresh.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listener so we can catch user input to the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A new listener is set on each refresh. A user drag seeks only while this
                        // list plays, but the elapsed text follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ********** PLAYLIST MANAGER ********** //

    private void loadPlaylist(long maxAge) {
        // Start up intent service to load the playlist.
        Intent i = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.action.LOAD", null, this, Audio431148_PlaylistManager.class);
        // Asks the manager to load Audio431148_playlist.json, passing maxAge as MAX_AGE_MILLISECS;
        // the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431148_playlist.json");
        i.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The intent carries only the file name, so the list to save goes through the manager's static
     * current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.action.SAVE", null, this, Audio431148_PlaylistManager.class);
        intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431148_playlist.json");
        Audio431148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current list,
     * reapply the stored shuffle and repeat modes over the loaded ones, sync it with the service
     * and refresh the adapter and indicators; LOADED also saves the list back, redraws the player
     * and restarts a pause blink. NOT_LOADED triggers an expand. EXPANDED, and ERROR with
     * ERROR_EXPANDING, stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // updateService is computed before playlist is replaced, because it asks whether
                // the service holds no list or one matching the local list as it was; only then
                // does the service receive the new list below.
                boolean updateService = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from the preferences before the swap and written over the loaded
                // list, so the user's choice wins over what the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio431148_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    // Update playlist adapter.
                    refreshPlaylistAdapter();

                    // Update shuffle and repeat modes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Update service with new playlist, if we have an interest in the old one.
                    if (updateService && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update player UI.
                    refreshPlayerUi();

                    // Start the blink timer.
                    if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // We need to expand the playlist because nothing was loaded.
                expandPlaylist();

            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Playlist was expanded.
                boolean updateService = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio431148_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    // Update playlist adapter.
                    refreshPlaylistAdapter();

                    // Update shuffle and repeat modes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update service with new playlist, if we have an interest in the old one.
                    if (updateService && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                }

                // Turn off refresh spinner.
                stopRefreshAnimation();

            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jalnero.lovebird.ngetik.nekek.Audio431148.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS must name a PlaylistStatus constant, as valueOf throws otherwise; a
                // missing extra is skipped.
                String plStatus = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
                if (plStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(plStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Turn off the spin button.
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // ********** METADATA DIALOG ********** //

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it copies the stored texts
        // into trackInfoView, showing a section's heading, rule and text only when its text is
        // non-empty and hiding all three otherwise; for the progress dialog it starts the metadata
        // lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        // Id TRACK_INFO_PROGRESS_DIALOG_ID - 1 (2) is the finished info dialog and TRACK_INFO_PROGRESS_DIALOG_ID (3) is the
        // progress dialog shown while metadata loads. The context menu calls showDialog(3), which
        // lands here. Every loader then ends by removing 3 and showing 2.
        if (id == (TRACK_INFO_PROGRESS_DIALOG_ID - 1)) {
            // The view is filled only while showingTrackInfo is set; OK and cancel clear that
            // flag.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the main title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows track_has_no_title rather than a blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Music metadata.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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

                // ShoutCast metadata.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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
                // Description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it happens after layout, and the saved offset is
                        // restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // With no pendingItem there is nothing to look up, so the progress dialog is removed
            // in a post that runs after the current show returns.
            final AudioItem item = pendingItem;
            if (item != null) {
                // lastBadUrl holds the URI of the last stream whose station lookup came back empty.
                // For that same URI the network request is skipped and the dialog shows only the
                // item's own title and description. lastBadUrl survives rotation through the saved
                // state.
                if (item.type.isLiveStream()) {
                    // Read the station information, unless it failed before for this stream.
                    if (hasNewTrackInfo(item.uri)) {
                        // The HTML lookup ends in showTrackInfo. A null or empty result, or a bad
                        // or missing page status, records the reported URL in lastBadUrl, so the
                        // next request for it skips the network.
                        pendingItem = item;
                        HtmlMetadataTask.AudioLoadListener listener = new HtmlMetadataTask.AudioLoadListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                if ((info == null) || (info == TrackInfo2.empty())) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                if ((code == HtmlMetadataTask.STATUS_BAD_PAGE) || (code == HtmlMetadataTask.STATUS_NO_PAGE)) {
                                    lastBadUrl = url;
                                }
                            }
                        };

                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed before shows only the item's own title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Other tracks read their tags through an AssetLoadTask for asset items or a
                // FileLoadTask otherwise; both report to the callback below.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives a null title and empty artist, album and year, so the
                        // dialog falls back to the item's title and shows only title and
                        // description.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        metadataTask = null;
                        pendingItem = null;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_PROGRESS_DIALOG_ID - 1);
                            }
                        });
                    }
                };

                if (item.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // playlist is still null while a restored screen waits for its manager.
                        String baseDir = playlist != null ? playlist.folder : null;
                        // Example: folder sounds and URI a.mp3 give sounds/a.mp3, while a null or
                        // empty folder leaves a.mp3. openFd throws an IOException for a missing or
                        // compressed asset, which lands in the catch below.
                        String fullPath = ((baseDir != null) && !"".equals(baseDir)) ? baseDir + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Show what the playlist knows about the track.
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID - 1);
                                }

                            });
                        }
                        return;
                    }
                }
                // Anything not an asset goes to FileLoadTask with the item's URI.
                FileLoadTask remoteTask = new FileLoadTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }

                });
            }
        }
    }

    /**
     * Creates each managed dialog once; the activity then reuses it and calls onPrepareDialog on
     * every show until removeDialog discards it, which is why every loader removes the progress
     * dialog so the next lookup gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG_ID - 1:
                // Inflate the view.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog hosts the view;
                // trackInfoView is replaced each time this dialog is created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo so it is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs: it cancels the task and removes the
                        // dialog so a later lookup starts clean. With no task the dialog is just
                        // dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending it
     * continues to the storage step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionForSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null) {
            hasPhoneService = true;
        } else {
            hasPhoneService = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem soundItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (soundItem != null) {

                    if (soundItem.type.isLiveStream()) {
                        String soundName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", soundItem);
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, and the callers pass
     * only the three types.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Builds the text for sharing one item: the title, then the non-empty artist, album and year
     * in parentheses separated by commas, then the URI if it is shareable, all wrapped in
     * listening_to. Title Song with only artist A gives Song (A); with only year Y it gives Song
     * (Y).
     */
    private String buildNowPlayingText(AudioItem item) {
        String postTitle = "";
        if (item != null) {
            postTitle = item.title;
            if ((postTitle != null) && (postTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    postTitle += " (";
                    if (hasArtist) {
                        postTitle += artist;
                        if (hasAlbum) {
                            postTitle += ", " + album;
                        }
                        if (hasYear) {
                            postTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        postTitle += album;
                        if (hasYear) {
                            postTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        postTitle += year;
                    }
                    postTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (postTitle.length() > 0) {
                        postTitle += " ";
                    }
                    postTitle += item.uri;
                }
            } else {
                postTitle = "";
                String address = item.uri;
                if ((address != null) && (address.length() > 0)) {
                    postTitle = item.uri;
                }
            }
        }
        // Example: title "Song", artist "A", album "B", no year and not shareable gives "Song (A,
        // B)" inside the listening_to text. With no title, the item's URI is used alone. A null
        // item gives an empty string.
        return postTitle.length() > 0 ? getString(R.string.listening_to, postTitle) : postTitle;
    }

    // ********** UI ELEMENT LISTENERS ********** //

    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play hands this list to the service and plays its current
        // index, or 0 without a list; pause and stop go straight to the service. Previous and next
        // go to the service while it plays this list, and otherwise only move the local list's
        // cursor and redraw the rows.
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Audio control buttons.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex may be -1 when nothing is selected, and the service receives
                // that value as it is.
                intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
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
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode r = getRepeatMode();
            switch (r) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text and creates the Toast on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each time setter finds its view once and then reuses the reference; without the view the
     * text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so it is saved even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Updates the seek bar and elapsed time once a second and reposts itself while the service is
     * playing; the chain ends when playback stops, the service reference is null or onStop has
     * nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    // Update progress bar and time indicator.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * The pause button shows only when isPlaying is true and the service holds this list; in every
     * other case the play button shows. Example: another list playing gives isPlaying true but
     * isPlaylistPlaying false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentQueue = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentQueue) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentQueue) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value set the shuffle icon tinted with accentColor; SHUFFLE keeps
     * the current icon and tints it with themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode s) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (s) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * OFF and unknown values use the plain icon with accentColor, ONE_TRACK the repeat-one icon
     * with themeColor, and ALL_TRACKS the plain icon, where the last setColorFilter call wins so
     * it ends tinted with themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Does nothing before the time view is known; otherwise stops the blinker and forces the text
     * visible, since a stop in the hidden half of a cycle would leave it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the type label Audio to the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

}
