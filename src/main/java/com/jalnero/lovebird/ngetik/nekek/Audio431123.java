/*
 * Runs an audio playlist screen. It builds the track list from resource arrays or requests it from
 * a playlist manager service, shows it in a recycler view, and drives playback through a bound
 * audio service while a second bound cache service tracks downloads. onStart binds both services
 * and registers four local broadcast receivers, and onStop unbinds and unregisters them, so the
 * service and receiver fields are only meaningful between those calls. Manager broadcasts swap new
 * playlist objects in and pass them to the audio service when it holds the same list. Player
 * broadcasts drive the seek bar, time labels, title and play/pause buttons, and each row's context
 * menu offers info, sound assignment, sharing, download and playback actions.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.jalnero.lovebird.ngetik.nekek.CacheItem.CacheState;
import com.jalnero.lovebird.ngetik.nekek.Playlist.RepeatMode;
import com.jalnero.lovebird.ngetik.nekek.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistView, so row clicks and long clicks come back to onItemClick and
 * onCreateItemContextMenu here, and control buttons come back to onClick.
 */
public class Audio431123 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemLongClickListener {

	/**
	 * Seeds the five per-feature flags below; because it is static, every instance starts from the
	 * same value.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * One checker shared by all instances of this screen; isParentReachable passes it this
	 * activity and the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this,
        "material");
  }

	@Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

	@Override
  public String[] getParentClassNamesArray() {
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }

	@Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio431123_activity_title);
  }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
  }

	@Override
  protected boolean isDetailActivity() {
    return false;
  }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The body is empty and super is not called, so the superclass handling of this hint does not
	 * run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Decides whether the list goes through the playlist manager (load, expand, save) or is built
	 * in place from resource arrays; saved across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next pass of onServiceConnected or refreshPlaylistView plays track 0 and
	 * clears it; a pending autoPlayTrackIndex takes precedence.
	 */
	private boolean playFirstPending;

	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item, so showRefreshProgress before
	 * that only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Filled from the binder in playerConnection and cleared in onDestroy; binding is
	 * asynchronous, which is why almost every use checks it for null.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appTitleId = -1;
	/**
	 * Request id (1 ringtone, 2 notification, 3 alarm) and row index carried across the rationale
	 * dialog, the system permission prompt and the write-settings screen; -1 in both means nothing
	 * is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackPosition = -1;
	/**
	 * serviceBound is true only after onServiceConnected; bindRequested is true from bindService
	 * onward, so onStop can still unbind a connection that never completed.
	 */
	private boolean serviceBound;
	private boolean bindRequested;

	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;

	private boolean blinkVisible = false;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once by showToast and reused, so repeated shuffle or repeat toggles replace the
	 * visible text instead of queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for play, pause, prev, next and the time and title texts; applyToolbarColors overwrites
	 * it once a theme or toolbar swatch color is available.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Constructed with the activity on the main thread, so runnables posted from metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the controls, restores track-info and menu state from the bundle, then takes one of
	 * three playlist paths: ask the manager to load an expandable list, build a fixed list from
	 * resource arrays, or reuse the manager's current list while it is still loading or expanding.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingInfo = false;

		setToolbarTitle(R.string.Audio431123_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from the music_controls layout instead of
			// receiving a new one.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while their fields are null, matching the lazy lookup in
		// setPlayControlsVisible.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app title id as not yet loaded.
		if (appTitleId == -1) {
			appTitleId = AppUtils.getDefaultTitleId(this);
		}

		// Every key read here is written by onSaveInstanceState; a null bundle leaves the fields
		// at their defaults.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was in progress also counts as showing info; the flag only affects the
			// maximum playlist age chosen further down.
			showingInfo = showingInfo || (pendingItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitle also stores the text back in statusText and caches the
			// title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; a value of 0 or more is played once both the service
			// and the playlist are ready, then reset to -1.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the manager is already working, no second load is started and the list it currently
		// holds is shown instead.
		if (!Audio431123_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio431123_track_types, R.array.Audio431123_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist is accepted if it is at most one day old.
				// While track info is shown or being fetched, a maximum age of 0
				// is passed instead.
				long expiration = (!showingInfo
						&& !(pendingItem  != null)) ? DateUtils.DAY_IN_MILLIS : 0;
				// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
				// by PlaylistManagerReceiver; the latter starts an expansion.
				loadPlaylist(expiration);
			} else {
				// A non-expandable list is built in place from four parallel resource arrays with
				// the stored shuffle and repeat modes, under the same id string that
				// expandPlaylist uses, so no manager broadcast is awaited.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio431123/playlist_858201_671315_431123";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio431123_track_files,
						R.array.Audio431123_track_titles,
						R.array.Audio431123_track_descriptions,
						R.array.Audio431123_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes expandability here; a recreated screen already
			// restored both flags from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio431123_track_types, R.array.Audio431123_track_files);
			}
			if (Audio431123_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			// The list the manager holds shows until its broadcast brings the new one.
			playlist = Audio431123_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch is known yet, so colors come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Takes activeColor from the toolbar theme's primary color when passed -1, or uses the given
	 * swatch color; because -1 is also opaque white (0xFFFFFFFF), a pure white swatch is treated
	 * the same as no swatch. inactiveColor is then derived from the theme's secondary color and
	 * tints only the shuffle and repeat icons.
	 */
	private void applyToolbarColors(int toolbarRgb) {
		if (toolbarRgb == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context t = ThemeUtils.obtainTheme(this, theme);
				activeColor = ThemeUtils.getPrimaryColor(t);
			}
		} else {
			activeColor = toolbarRgb;
		}

		// If the toolbar theme attribute is absent, inactiveColor stays equal to activeColor and
		// the indicators look the same on and off.
		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context t = ThemeUtils.obtainTheme(this, theme);
			inactiveColor = ThemeUtils.getSecondaryColor(t, activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarDarkRgb,
			final int toolbarRgb) {
		// A dark color of -1 leaves the controls background unchanged, but the icons and texts are
		// still retinted from toolbarRgb.
		if (toolbarDarkRgb != -1) {
			controlsColor = toolbarDarkRgb;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarColors(toolbarRgb);
	}

	/**
	 * Returns "audio_event"; the type string is lowercased before the suffix is added.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onSaveInstanceState reads the scroll
	 * offset of its scroll view.
	 */
	private View trackInfoView;

	/**
	 * Texts for the info dialog, filled by showTrackInfo and carried across recreation;
	 * onPrepareDialog hides any section whose string is null or empty.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched; while non-null, dialog 3 starts or runs a metadata task,
	 * and it is parceled into the saved state.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;

	/**
	 * A live stream whose URI equals this value gets empty info without an HTML fetch; volatile so
	 * a value written on another thread is seen by isNotLastBadUrl.
	 */
	volatile String lastBadUrl;
	private String statusText;

	/**
	 * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true only for expandable lists.
	 */
	private boolean needRefreshAction;

	/**
	 * On connect, adopts the service's playlist object when it is the same list, so the adapter
	 * and the service share one object; otherwise hands the service this list when it has none or
	 * an empty one, then runs any pending auto-play and starts the cache sync.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			// A track left paused from this list resumes blinking its time label as soon as the
			// screen reconnects.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// From here on the local field and the service refer to the same playlist
						// object, so later index changes made by the service show up in the
						// adapter.
						playlist = p;
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				}

				if (autoPlayTrackIndex >= 0) {
					// As in refreshPlaylistView: a track running from this list is not restarted.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Indicators are refreshed here because getShuffleMode and getRepeatMode may fall back
			// to the service when preferences are missing.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSync();
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Runs the cache synchronization once both services are bound, from whichever binds second.
	private void startCacheSync() {
		if (serviceBound && cacheServiceBound) {
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	/**
	 * Read from the launch intent in onCreate; the values -1 and below mean no automatic start.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Binds the audio service unless connected or a bind is already pending, always binds the
	 * cache service when not connected, and registers each receiver only while its field is null;
	 * onStop clears those fields, so each start registers every receiver once.
	 */
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START",
					null, this, AudioService.class);
			// PLAYER_TYPE 0 is sent on every play and bind intent in this screen.
			intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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
			IntentFilter filter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Runs before the services connect, so the controls start disabled and show the no-track
		// text until onServiceConnected refreshes them.
		updatePlayerUi();
	}

	/**
	 * Only for expandable lists: an EXPANDED manager status triggers a fresh expansion, a SAVED
	 * status loads the file with a one-day age limit, and any other status changes nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus playlistStatus = Audio431123_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onPause() {
		super.onPause();
		// Stores the scroll position and the player state each time the screen leaves the
		// foreground; refreshPlaylistView restores the scroll from it.
		savePlayerState();
		configChanging = false;
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so it never gets two
		// overlapping jobs for the same file.
		if (playlistExpandable
				&& !Audio431123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads the service fields in the background, so it is cancelled before the
		// services are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are checked because bindService may have been called without a connection
		// yet; the binding is still released in that case.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}
		// onStart always binds, so the binding is released even before it connects
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping the cached title view makes the next updatePlayerUi reload the title from the
		// service; dropping the seek bar ends the progressUpdater loop at its next tick.
		trackTitleView = null;
		seekBar = null;

		// The action view is collapsed and the pending request cleared, so a restart shows
		// progress again only if an expansion is requested anew.
		hideRefreshProgress();
	}

	protected void onDestroy() {
		// A paused track's blink stops with the screen.
		if (blinker != null) {
			blinker.stop();
		}
		// Cancelling the fetch and clearing pendingItem before super keeps a late metadata result
		// from opening a dialog on a finished screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls only when the
	 * activity is being recreated for a configuration change; the next onPause clears it.
	 */
	private boolean configChanging;
	
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves every key that onCreate reads back. The scroll offset is taken from the open dialog
	 * only while info is showing; otherwise no offset is stored and onCreate reads 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Seeds the manager with a playlist built without tracks but carrying the id, modes and owner
	 * class, then asks the manager service to fill it from the four resource arrays and save it to
	 * Audio431123_playlist.json; the PLAYLIST_EXPANDED or ERROR broadcast later hides the progress
	 * shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio431123_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio431123/playlist_858201_671315_431123";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio431123_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio431123_track_files);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio431123_track_titles);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio431123_track_descriptions);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio431123_track_types);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
				"Audio431123_playlist.json");
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and later swaps the list into it, scrolls to the row
	 * saved by savePlayerState under listIndex, then handles pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) { return; }

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio431123);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different list;
				// a track already running or paused from this list is not restarted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !same)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				playFirstPending = false;
			} else if (playFirstPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !same)) {
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row clicked while it is being removed, are ignored.
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index current, hands the list to the service and sends its play action with
	 * TRACK_INDEX through startService, so playback is not tied to this screen's binding. When the
	 * adapter returns no item for the position, nothing is sent, although the playlist index has
	 * already moved.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updatePlayerUi take the title from the
			// service.
			trackTitleView = null;

			// If not yet bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls once connected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while the scroll position and player state
	 * go to the activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Updates the service, the local list, the icon and the REPEAT_MODE preference in that order;
	 * getRepeatMode reads the preference first, so the stored value decides the mode on the next
	 * read. An empty or null message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list. Turning SHUFFLE on shuffles
	 * the local list, and the service's list is shuffled separately only when hasSameOrder against
	 * the local list is false; turning it off only sets the mode and does not reorder either list
	 * here.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean same = playlist != null && p.hasSameOrder(playlist);
				if (!same) {
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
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

	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf either returns a constant or throws, so
	 * the playlist and service fallbacks run only when the preferences object is null; a stored
	 * string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(s);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default, so the
	 * fallbacks run only when the preferences object is null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(s);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row as listIndex, using 0 when no row is fully visible
	 * (NO_POSITION); the player state and current index are stored only when a playlist exists.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item always shows as a toolbar action with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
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

		// The refresh item is kept only for expandable lists; its reference lets
		// showRefreshProgress expand its action view, and a request recorded before the menu
		// existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the radio entries from the stored modes; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(shuffleItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId  = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId  = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatSubMenu.findItem(repeatItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dispatches toolbar items. The shuffle cases never set handled, so after applying the mode
	 * the item is also passed to the superclass; the repeat cases count as handled only when a
	 * playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			}
		case R.id.refresh: {
			savePlayerState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.share: {
			String text = "";
			AudioItem currentItem = null;
			// Example: the service plays "Song" with a shareable URI, so the text becomes
			// listening_to formatted with "Song", then a space and the URI. A title equal to the
			// no_track text is skipped and leaves only the URI.
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}
				currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Without a current service track, the playlist's current item is used;
				// buildShareText already wraps its result in listening_to.
				currentItem = playlist.getCurrentItem();
				text = buildShareText(currentItem);
			}

			// Both sources came up empty, so the app's title is shared instead.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			}
		case R.id.stop: {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both are present and the service holds the same list as this screen; most
	 * playback controls and broadcasts depend on it.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Every entry uses its group id to name the action and the row position as its item id, which
	 * onContextItemSelected reads back with getItemId. A row without an item gets the generic
	 * title and no cache or playback entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) return;

		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_INFO, position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio; setAsSound repeats the same
			// check.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position,
						0, R.string.audio_context_menu_share);
			}

			// Cache and playback entries, each offered only where its handler acts.
			if (item != null) {
				CacheState cacheState = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri).state : null;
				boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
				boolean current = isPlaylistActive() && playlist.isCurrentIndex(position);
				if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) {
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
					menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				if (cached) {
					menu.add(MENU_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
				}
				// current implies isPlaylistActive, which already checked audioService for null,
				// so the calls on audioService are reached only when it is set.
				if (!current || audioService.isStopped()) {
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				} else {
					if (audioService.isPaused()) {
						menu.add(MENU_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
					} else if (audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	/**
	 * The item id is the row position stored by onCreateItemContextMenu; -1 and unknown groups go
	 * to the superclass, while every group handled here returns true.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_SHOW_INFO: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// Showing dialog 3 runs onPrepareDialog, which starts the metadata fetch
						// for pendingItem.
						showDialog(3);
					}
				}
				break;
				}
			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					// Permission chain: with system-settings write access the storage permission
					// flow runs next; without it the user is sent to the settings screen, and
					// onActivityResult picks the request back up.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case MENU_GROUP_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// When the cache service is bound it is called directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY false starts it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Builds a PendingIntent that starts the audio service's PLAY action for this index
			// and playlist id, carrying a second PendingIntent that loads the saved playlist file,
			// and hands it to the cache service with the download, directly when bound or inside a
			// DOWNLOAD intent with AUTOPLAY true.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Each PendingIntent takes its own code from IdGenerator; with flags 0, a
						// repeated code and an intent differing only in extras would return the
						// earlier token with its old extras.
						int requestCode = IdGenerator.next();
						PendingIntent intent = null;

						Playlist currentPlaylist = playlist;

						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX",
								Audio431123_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE", trackTitle);
						}
						Intent load = Audio431123_PlaylistManager.createLoadIntent(this, "Audio431123_playlist.json");
						playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), load, 0));
						intent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (intent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
							} else {
								Intent downloadIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case MENU_GROUP_PLAY: {
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Resuming goes through the same play path as a fresh start, with the row index as the
			// track.
			case MENU_GROUP_RESUME: {
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE: {
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the row is the current track of the list the
					// service holds; other rows are ignored.
					if (isPlaylistActive() && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						final Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if ((audioService != null) && (playlist != null)) {
					if (isPlaylistActive() && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						final Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the active track, the position is rewound to 0. In every case the saved position of
			// the track is reset to 0 when the cache service is bound.
			case MENU_GROUP_RESTART: {
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					if (isPlaylistActive() && playlist.isCurrentIndex(index)) {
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
					// Rows are redrawn so the reset position shows in the list.
					if (reset) {
						final RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// When the cache service is not bound, a DELETE intent with the track
							// URI starts it instead.
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request so the dialog callbacks and onRequestPermissionsResult can finish it. If
	 * storage access is already granted the sound is set at once and the state cleared; otherwise
	 * a rationale dialog comes first when the system asks for one, or the permission is requested
	 * directly. The request id doubles as the permission request code.
	 */
	private void requestStoragePermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingTrackPosition = trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio431123.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								default:
									// Any button other than OK (the negative one) drops the
									// pending request.
									pendingPermissionRequest = -1;
									pendingTrackPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio431123.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			switch (requestId) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * The same listener serves both buttons; the which argument tells them apart, and back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
		   .setMessage(message)
		   .setPositiveButton(android.R.string.ok, listener)
		   .setNegativeButton(android.R.string.cancel, listener)
		   .setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Codes 1 to 3 set the stored row as ringtone, notification or alarm sound when the first
	 * result is granted; an empty result array counts as denied. The pending state is cleared
	 * after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
			}
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package under request code 50; any other
	 * button or a cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingTrackPosition = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Called from metadata callbacks; it clears the task state at once and posts the dialog work
	 * to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item,
							   final TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// TrackInfo2.empty() is compared by reference, so only that exact object or
					// null takes the title-and-description-only branch.
					if ((trackInfo != null)
							&& (trackInfo != TrackInfo2.empty())) {
						String line = System.getProperty("line.separator");
						// Example: title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune"; an empty song title keeps just "Radio".
						if (trackInfo.getSongTitle().length() > 0) {
							trackTitle = item.title + line + line
									+ trackInfo.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A stream status other than 0 reads as online; listener counts and
						// bitrate follow, one per line.
						trackShoutcast = getString(
								(trackInfo.streamStatus != 0)
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ line
								+ getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ line
								+ getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ line
								+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ line
								+ getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are cleared so values from an earlier track do not
					// show in this dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// onPrepareDialog fills dialog 2 from the fields set above.
					showDialog(2);

					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * This is true only for a non-null URI that differs from the last URI recorded in lastBadUrl.
	 */
	private boolean isNotLastBadUrl(String url) {
		if (url != null) {
			return !url.equals(lastBadUrl);
		}
		return false;
	}

	/**
	 * True while info dialog 2 is meant to be up; its OK button and cancel clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the two managed dialogs: 2 for track info and 3 for the fetch progress. The framework
	 * caches each until removeDialog, so later displays reuse the same instance and only
	 * onPrepareDialog runs again.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops any running fetch and removes the dialog, so
			// the next request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Fills dialog 2 from the saved fields: a missing title shows track_has_no_title, and for
		// artist, album, year, status and description, the heading, divider and text are shown
		// together when the string is non-empty and hidden together otherwise.
		case 2: {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading;
				View line;
				TextView text;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view has been laid out; the
							// offset is either the one saved before recreation or 0 set by
							// showTrackInfo.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		// Opening dialog 3 starts the metadata fetch. Live streams are fetched as HTML only when
		// their URI differs from lastBadUrl, and otherwise show empty info at once. Files and
		// assets are read directly.
		case 3: {
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				boolean isLiveStream = audioItem.type.isLiveStream();
				if (isLiveStream) {
					if (isNotLastBadUrl(audioItem.uri)) {
						pendingItem = audioItem;
						Audio431123LoadListener callback = new Audio431123LoadListener(this, audioItem);
						HtmlMetadataTask task = new HtmlMetadataTask(callback);
						metadataTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = audioItem;
					Audio431123TrackInfoCallback callback = new Audio431123TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						metadataTask = task;
						try {
							String filename = audioItem.uri;
							// playlist is still null while a restored screen waits for its manager.
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder opens the URI as given.
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio431123TrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						final FileLoadTask task = new FileLoadTask(callback);
						metadataTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so an error runnable is posted
				// instead.
				if (handler != null) {
					handler.post(new Audio431123ErrorRunnable(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Returning from the write-settings screen: if access is now granted and a request is stored,
	 * the chain continues to the storage-permission step; if not, the request is dropped. canWrite
	 * is checked again instead of relying on the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1)
						&& (pendingTrackPosition != -1)) {
					requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts as true when no TelephonyManager is available, and false only when it reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			telephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return telephony;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index, and refuses live streams.
	 * Ringtones also need telephony, while notification and alarm sounds do not. The work is
	 * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int position, int audioType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position)
						? playlist.getItem(position) : null;
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(audioType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() ||
								(audioType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", audioType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(audioType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this screen are accepted; any other value
	 * throws.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Example: title "Song", album "Best", no year, artist "Band", gives "Song (Best, Band)", then
	 * a space and the URI when it is shareable. Parts appear in the order album, year, artist.
	 * With no title the URI alone is used, and with neither the result is empty.
	 */
	private String buildShareText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumTitle = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;
				boolean haveAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				if (haveAlbumTitle || haveYear || haveArtist) {
					trackTitle += " (";
					if (haveAlbumTitle) {
						trackTitle += albumTitle;
						if (haveYear) {
							trackTitle += ", " + year;
						}
						if (haveArtist) {
							trackTitle += ", " + artist;
						}
					} else {
						if (haveYear) {
							trackTitle += year;
							if (haveArtist) {
								trackTitle += ", " + artist;
							}
						} else {
							if (haveArtist) {
								trackTitle += artist;
							}
						}
					}
					trackTitle += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}

				text = trackTitle;
			} else {
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// The text is wrapped in the listening_to string; an empty one stays empty, so callers
		// fall back to the app title.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Handles the control buttons. Play sends the current index (0 when there is no playlist) to
	 * the service. Prev and next go through the service only when it holds this list; otherwise
	 * they just move the local index and redraw the rows without playing anything.
	 */
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				final Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				final Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceSource.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and reports the new state in a
			// toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise onCreateOptionsMenu
	 * does it later from startProgressWhenReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call. While this list is the active one, it sets the
	 * maximum to the duration, refreshes the title when no title view is cached or the status is
	 * missing or the no-track text, shows 0:00 for a position or duration of -1, and starts
	 * progressUpdater while playing. Otherwise it disables and resets every control.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String text = TimeFormat.format(progress);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String text = TimeFormat.format(duration);
						setTotalTime(text);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call; only user drags seek, and only while
				// this list is the active one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar sbr, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								String text = TimeFormat.format(progress);
								setCurrentTime(text);
							}
						}
					}

					public void onStartTrackingTouch(SeekBar sbr) {
					}

					public void onStopTrackingTouch(SeekBar sbr) {
					}
				});

				setPlayControlsVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayControlsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the time label between visible and invisible; it does nothing until
	 * currentTimeView has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else  currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time once and reschedules itself every 1000 ms while the service
	 * is playing; the loop ends when playback stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String text = TimeFormat.format(progress);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int lastRotation = -1;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheTask;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect it selects the shared cache file, calls mergeAndDelete with this screen's own
	 * cache file name, then tries to start the cache sync, which runs only once the audio service
	 * is bound as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio431123_cache.dat");
			startCacheSync();
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	private int controlsColor;

	/**
	 * Reconciles the cache service's record for each row with the files on disk and the player
	 * state, in the background. Cached records whose file is gone lose their persisted flag;
	 * DOWNLOADED records are persisted or reset to NONE; QUEUED rows start downloading when
	 * allowed; PLAYING or STREAMING rows that are not the current track become STOPPED; and the
	 * current track takes the service's state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio431123 owner;

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object booleanObj) {
			boolean changed = (Boolean) booleanObj;
			// Runs on the UI thread; a cancelled task or a pass with no changes leaves the rows as
			// they are.
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((owner.playlist != null)
					&& (owner.audioCacheService != null)) {
				boolean canCache = NetworkUtils.isStorageAvailable();
				boolean canDownload = NetworkUtils.canDownload();
				if (owner.audioService != null) {
					boolean matchesActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When this list is not the service's list, AudioItem.empty() stands in for
					// the service's item, so no row is compared against a null item.
					AudioItem activeItem = matchesActive
							? owner.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = owner.playlist.size();
					// isCancelled is checked on every row, so the cancel in onStop stops the loop
					// at the next item.
					for (int i = 0; (i < numItems) && !isCancelled(); i++) {
						AudioItem currentItem = owner.playlist.getItem(i);
						if (currentItem != null) {
							String currentItemUri = currentItem.uri;
							boolean activeAndIsCurrent = currentItem.isSameTrack(activeItem);
							if (owner.audioCacheService.isTracked(currentItemUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(currentItemUri);
								if (cacheItem.cached) {
									boolean cacheAvailable = false;
									if (canCache) {
										if ((owner.audioCacheService != null)) {
											if (cacheItem.fileName != null) {
												if (cacheItem.fileName.length() > 0) {
													File cacheFile = new File(
															owner.audioCacheService.getFilePath(cacheItem.fileName));
													if (cacheFile.exists()) {
														cacheAvailable = true;
													}
												}
											}
										}
									}
									if (!cacheAvailable) {
										owner.audioCacheService.setPersisted(currentItemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean cacheAvailable = false;
										if (canCache) {
											if ((owner.audioCacheService != null)) {
												if (cacheItem.fileName != null) {
													if (cacheItem.fileName.length() > 0) {
														File cacheFile = new File(
																owner.audioCacheService.getFilePath(cacheItem.fileName));
														if (cacheFile.exists()) {
															cacheAvailable = true;
														}
													}
												}
											}
										}
										if (cacheAvailable) {
											owner.audioCacheService.setPersisted(currentItemUri, true);
										} else {
											owner.audioCacheService.setState(currentItemUri, CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								// Because of the else-if, a QUEUED row is never also set to
								// STOPPED, and when downloads are not allowed a QUEUED row is left
								// as it is.
								if (canDownload
										&& (cacheState == CacheState.QUEUED)) {
									if (currentItem.isDownloadable()
											&& !currentItem.type.isLiveStream()) {
										owner.audioCacheService.download(currentItem.uri);
									}
								} else if (((cacheState == CacheState.PLAYING)
										|| (cacheState == CacheState.STREAMING))
										&& (!matchesActive || !activeAndIsCurrent)) {
									owner.audioCacheService.setState(currentItemUri, CacheState.STOPPED);
									changed = true;
								}
							}
							// Marks the current track from the live service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// record as the checks above set it.
							if (matchesActive && activeAndIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(currentItemUri, CacheState.STREAMING);
									} else {
										owner.audioCacheService.setState(currentItemUri, CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(currentItemUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playing states and
					// queued downloads are left alone.
					int numItems = owner.playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); i++) {
						AudioItem currentItem = owner.playlist.getItem(i);
						if (currentItem != null) {
							String currentItemUri = currentItem.uri;
							if (owner.audioCacheService.isTracked(currentItemUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(currentItemUri);
								if (cacheItem.cached) {
									boolean cacheAvailable = false;
									if (canCache) {
										if ((owner.audioCacheService != null)) {
											if (cacheItem.fileName != null) {
												if (cacheItem.fileName.length() > 0) {
													File cacheFile = new File(
															owner.audioCacheService.getFilePath(cacheItem.fileName));
													if (cacheFile.exists()) {
														cacheAvailable = true;
													}
												}
											}
										}
									}
									if (!cacheAvailable) {
										owner.audioCacheService.setPersisted(currentItemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean cacheAvailable = false;
										if (canCache) {
											if ((owner.audioCacheService != null)) {
												if (cacheItem.fileName != null) {
													if (cacheItem.fileName.length() > 0) {
														File cacheFile = new File(
																owner.audioCacheService.getFilePath(cacheItem.fileName));
														if (cacheFile.exists()) {
															cacheAvailable = true;
														}
													}
												}
											}
										}
										if (cacheAvailable) {
											owner.audioCacheService.setPersisted(currentItemUri, true);
										} else {
											owner.audioCacheService.setState(currentItemUri, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
			}
			// The boxed result is unboxed in onPostExecute.
			return new Boolean(changed);
		}
	}

	private CacheConnectionHelper cacheHelper;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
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

	/**
	 * Group ids name the action of a context menu entry, while the item id carries the row; the
	 * values must stay distinct for the switch in onContextItemSelected.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;
	private static final int MENU_GROUP_SHOW_INFO = 6;

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED both swap in the manager's current
	 * list and pass it to the service; LOADED also saves it and refreshes the player UI, while
	 * EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and of the ERROR
	 * statuses only ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced: the service is updated again later
				// if it held no list or the same list as the old local one.
				boolean updateService = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					boolean same = p == null || p.isSamePlaylist(playlist);
					if (same) {
						updateService = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio431123_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// The new object's modes are overwritten with the stored preferences, so a
					// saved file cannot change the user's shuffle or repeat choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if ((audioService != null) && (p != null)) {
						boolean unrelatedPlaylist = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							// When the service's playlist is the same list (isSamePlaylist) but not the
							// same object, the newly loaded copy replaces it. The current index is
							// carried over so playback keeps pointing at the track that is
							// actually playing.
							if (!servicePlaylist.isIdenticalTo(playlist)) {
								if (servicePlaylist.isSamePlaylist(p)) {
									int current = servicePlaylist.getCurrentIndex();
									boolean match = (current != -1)
											&& AudioItem.areSame(servicePlaylist.getItem(current),
											audioService.getCurrentItem());
									// Example: the service's list points at index 3 but the
									// service plays the track now at index 5 of the new list, so
									// current becomes 5 through indexOf, falling back to a URI
									// match. If neither finds it, -1 leaves the new list's index
									// unchanged.
									if (!match) {
										int newIndex = -1;
										AudioItem track = audioService.getCurrentItem();
										if (track != null) {
											newIndex = p.indexOf(track);
											if (newIndex == -1) {
												newIndex = p.indexOfUri(track.uri);
											}
										}
										current = newIndex;
									}
									if (p.isValidIndex(current)) {
										p.setCurrentIndex(current);
									}
								} else {
									// the service holds another playlist; leave it alone
									unrelatedPlaylist = true;
								}
							}
							if (!unrelatedPlaylist) {
								p.playerState = audioService.getState();
							}
						}
						if (!unrelatedPlaylist) {
							audioService.setPlaylist(p);
							audioService.resumePosition = 0;
						}
					}

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the freshly loaded list back through the manager, which also becomes
					// the manager's current list.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerUi();
					if ((audioService != null)
							&& isPlaylistActive()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file could not be used, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					boolean same = p == null || p.isSamePlaylist(playlist);
					if (same) {
						updateService = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio431123_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if ((audioService != null) && (p != null)) {
						boolean unrelatedPlaylist = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							if (!servicePlaylist.isIdenticalTo(playlist)) {
								if (servicePlaylist.isSamePlaylist(p)) {
									int current = servicePlaylist.getCurrentIndex();
									boolean match = (current != -1)
											&& AudioItem.areSame(servicePlaylist.getItem(current),
											audioService.getCurrentItem());
									if (!match) {
										int newIndex = -1;
										AudioItem track = audioService.getCurrentItem();
										if (track != null) {
											newIndex = p.indexOf(track);
											if (newIndex == -1) {
												newIndex = p.indexOfUri(track.uri);
											}
										}
										current = newIndex;
									}
									if (p.isValidIndex(current)) {
										p.setCurrentIndex(current);
									}
								} else {
									// the service holds another playlist; leave it alone
									unrelatedPlaylist = true;
								}
							}
							if (!unrelatedPlaylist) {
								p.playerState = audioService.getState();
							}
						}
						if (!unrelatedPlaylist) {
							audioService.setPlaylist(p);
							audioService.resumePosition = 0;
						}
					}

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Runs even when the manager has no current list, so the progress never stays
				// expanded after an expansion ends.
				hideRefreshProgress();
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
					// otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to read Audio431123_playlist.json, subject to the given maximum age;
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.action.LOAD",
				null, this, Audio431123_PlaylistManager.class);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
				"Audio431123_playlist.json");
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list to save is handed over through the
	 * manager's static current playlist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.action.SAVE",
				null, this, Audio431123_PlaylistManager.class);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
				"Audio431123_playlist.json");
		Audio431123_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and this list is the
	 * service's. Example: the service plays another screen's list, so play stays visible even when
	 * playing is true.
	 */
	private void setPlayControlsVisible(boolean playing) {
		boolean visible = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			// SHUFFLE keeps the current drawable and only switches to the active tint; the other
			// modes reset the drawable and use the inactive tint.
			switch (shuffleMode) {
			case SEQUENTIAL: {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (repeatMode) {
			case OFF: {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			// ONE_TRACK swaps in the repeat-one drawable, which makes it distinguishable from
			// ALL_TRACKS; both use the active tint.
			case ONE_TRACK: {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setTotalTime(String time) {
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

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the no-track
	 * comparisons follow the last requested title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// The blinker is stopped only once the time view is known, and the label is forced
			// visible so it does not stay hidden mid-blink.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless this screen's list is the one the service holds, so
	 * another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean abort = !isPlaylistActive();
			if (abort) {
				return;
			}

			if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
				intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name; valueOf throws for a
				// missing or unknown value. Preparing and Playing show the pause button, Paused
				// shows play and starts blinking, and Stopped resets the time and blanks the title
				// unless it is the no-track text.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayControlsVisible(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}
					case Playing: {
						updatePlayerUi();

						setPlayControlsVisible(true);

						stopBlinking();

						break;
					}
					case Paused: {
						setPlayControlsVisible(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						setPlayControlsVisible(false);

						stopBlinking();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;
					}
					default:
						break;
				}

				// Rows are redrawn after every state change so each row's playing mark follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String text = TimeFormat.format(position);
					setCurrentTime(text);
				}

			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track text; a title arriving while stopped is
				// blanked unless the no-track text is showing, which mirrors the Stopped case
				// above.
				if ((title != null && title.length() > 0)) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);

			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
				// A service error message replaces the track title and is therefore also kept in
				// statusText.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
