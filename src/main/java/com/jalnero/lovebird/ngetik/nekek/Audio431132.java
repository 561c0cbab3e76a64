/*
 * Drives a music-player screen for one fixed playlist: it builds or loads the track list, shows it
 * in a RecyclerView, and forwards play, pause, seek, shuffle, repeat, download and ringtone
 * actions to bound services. onStart binds the playback service and the cache service and
 * registers four local broadcast receivers, and onStop releases them. The connection callbacks,
 * the receivers and the user handlers all read and write the shared fields playlist, audioService
 * and audioCacheService. Expandable playlists go through Audio431132_PlaylistManager, which loads,
 * expands and saves a JSON file and answers by broadcast, so the list shown may be swapped in
 * later. Track info is fetched by background tasks behind a progress dialog, and a background task
 * reconciles each track's cache state once both services are bound.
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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as the adapter's item click and long-click
 * listener, so taps on rows and on controls all arrive at this one instance, which holds the
 * playlist and the service references they act on.
 */
public class Audio431132 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio431132_activity_title); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() {
		// The string array lists the class names this screen may treat as parents; it is read from
		// resources on every call rather than kept.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * The body is empty and does not call the superclass, so leaving the screen through Home or
	 * Recents runs no extra step here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart, which runs after onCreate, registers all four receivers
		// on this manager and onStop unregisters them from it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio431132_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id its own layout gives it instead of taking
			// one from the stub; onToolbarSwatchReady later looks the controls up by
			// R.id.music_controls as a LinearLayout.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation returns no view the stub is hidden so it takes no space; every later
			// button lookup is null-checked for that case.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayPauseVisible toggles them often; it
		// also looks them up again if they are still null here.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat are only wired to onClick; applyColorTheme and the
		// icon methods find them again by id when they need them.
		ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Unlike the buttons this view is not null-checked, so the audio_main layout must contain
		// R.id.recycler. Fixed size tells the RecyclerView that adapter changes do not alter its
		// own size.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet chosen; the default title id is later passed to AppUtils.getAppTitle
		// when a share has no track details.
		if (contentAdCategory == -1) {
			contentAdCategory = AppUtils.getDefaultTitleId(this);
		}

		// True when the track info dialog was open, or its fetch was still pending, before
		// recreation; it selects the maximum age passed to loadPlaylistFile below.
		boolean trackInfoDialogPersisted;
		// Restores the values onSaveInstanceState wrote; each key here must match the one used
		// there, or the value comes back as null, false or the given default.
		if (savedInstanceState != null) {
			trackInfoDialogPersisted = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoDialogPersisted;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// A track info request was still pending when the activity was recreated.
				trackInfoDialogPersisted = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title text is pushed back into the view straight away, so the last status shows
			// before the service reconnects and refreshPlayerControls runs.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// A spinner requested before the menu existed is started by onCreateOptionsMenu when
			// this flag is true.
			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoDialogPersisted = false;
		}

		Intent configurationIntent = getIntent();
		if (configurationIntent != null) {
			// An index of -1 means no track was asked for. A requested index is consumed by
			// whichever of refreshPlaylistView and onServiceConnected first sees both a playlist
			// and a bound service.
			autoPlayTrackIndex = configurationIntent.getIntExtra("AutoPlayTrack", -1);
			configurationIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// While the manager loads or expands, nothing is loaded or built here.
		if (!Audio431132_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded through the manager and arrive later by the
			// PLAYLIST_LOADED broadcast; otherwise the list is built here at once from the four
			// parallel resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio431132_track_types, R.array.Audio431132_track_files);
			if (playlistExpandable) {
				// needRefreshAction keeps the refresh item in the options menu. On a fresh start
				// the maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; with the dialog open
				// or pending it is 0.
				needRefreshAction = true;

				// Load the saved playlist; it may be at most a day old unless the activity is being recreated.
				loadPlaylistFile((!showingTrackInfo && !trackInfoDialogPersisted) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist from the track resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist gives its playlist the same id string, so both paths build
				// playlists under one id.
				builder.id = "Audio431132/playlist_858201_671315_431132";
				// addTracks returns a builder, and the source, modes and owner are set on that
				// returned builder before build is called on it.
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio431132_track_files,
						R.array.Audio431132_track_titles, R.array.Audio431132_track_descriptions,
						R.array.Audio431132_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the player preferences, so the modes chosen last
				// time carry over to a new list.
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Creates the adapter; any auto-play waits until the service is bound, since
				// refreshPlaylistView does nothing more while audioService is null.
				refreshPlaylistView();
			}
		} else {
			// After recreation the expandable flags come from the bundle; on a fresh start while
			// the manager is busy they are worked out here, and needRefreshAction follows the
			// expandable result.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio431132_track_types, R.array.Audio431132_track_files);
			}
			// startRefreshSpinner only sets a flag if the menu is not built yet, and
			// onCreateOptionsMenu starts the spinner from it.
			if (Audio431132_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
			// The list the manager holds shows until its broadcast brings the new one.
			playlist = Audio431132_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
		}

		// Let the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Request ad to be loaded into the ad container(s)
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to take the primary color from the toolbar theme attribute
		// instead of from an argument.
		applyColorTheme(-1);
	}

	/**
	 * Primary color: -1 reads it from the theme named by R.attr.toolbar_theme and leaves the
	 * previous value when no such theme resolves; any other value is used as given. Because
	 * 0xFFFFFFFF equals -1, opaque white as an argument is read as that request. The secondary
	 * color starts as the primary and is replaced by the theme's secondary when the theme
	 * resolves.
	 */
	private void applyColorTheme(final int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} else {
			primaryThemeColor = primaryColor;
		}
		secondaryThemeColor = primaryThemeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryThemeColor);
		}

		// Primary tints the transport buttons, the title and the time texts; secondary tints the
		// shuffle and repeat indicators, which applyShuffleIcon and applyRepeatIcon switch to
		// primary while a mode is active.
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryThemeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryThemeColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryThemeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundRgb, int rgb) {
		// A backgroundRgb of -1 leaves the controls background as it was, but rgb is still applied.
		if (backgroundRgb != -1) {
			// Remembered in toolbarSwatchColor; the controls bar is looked up as the LinearLayout
			// root of the inflated music_controls layout.
			toolbarSwatchColor = backgroundRgb;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyColorTheme(rgb);
	}

	private int toolbarSwatchColor;

	private String statusText;

	int contentAdCategory = -1;

	/**
	 * Lower-casing "Audio" gives "audio", so the key is "audio_event".
	 */
	private static String buildEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a changed player preference takes effect the next time the
		// screen becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service so playback survives rotation changes and pauses
		if (!serviceBound && !serviceBinding) {
			// serviceBinding marks a bind that has been asked for but not yet connected, so a
			// second onStart before onServiceConnected does not bind twice; the player type extra
			// is 0.
			serviceBinding = true;
			Intent startIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound turns true only in onServiceConnected and onStop clears it, so each
		// start binds the cache service again.
		if (!cacheServiceBound) {
			bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field back to null so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR");
			broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// Before the service connects, or while it plays another list, this puts the controls in
		// their idle state: seek bar disabled, times 0:00 and the no-track title.
		// onServiceConnected calls it again once bound.
		refreshPlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs only when coming back from the stopped state, not on the first start, so a list
		// left on screen can be renewed.
		checkPlaylistExpiration();
	}

	private void checkPlaylistExpiration() {
		// Non-expandable lists come from resources and are not renewed here. For expandable ones
		// the manager's status decides: EXPANDED starts a fresh expansion, SAVED reloads the file
		// if it is under a day old, and any other status leaves the manager alone.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			// Expand the playlist again, or reload it if the saved copy is more than a day old.
			PlaylistStatus refreshPlaylistStatus;
			refreshPlaylistStatus = Audio431132_PlaylistManager.getStatus(this);
			if (refreshPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (refreshPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

		// Saved on every pause so refreshPlaylistView can scroll back to the same row after
		// recreation or a restart.
		savePlaylistPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the screen is
		// being recreated for a configuration change.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Request ads to be loaded into the ad container(s)
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// savePlaylistToFile first hands the current playlist to the manager; the save is not
		// requested while the manager reports it is saving or expanding.
		if (playlistExpandable) {
			if (!Audio431132_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// Terminate the playlist caching asynchronous task
		if (cacheSyncTask != null) {
			// The sync loop checks isCancelled before each track, so cancelling stops it within
			// one iteration, and onPostExecute then skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that has not connected yet still has to be released, hence the test on
		// serviceBinding too. Both flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds, so the binding is released even before it connects
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Both views are looked up again on demand. Clearing seekBar also ends the progressUpdater
		// chain, which reposts itself only while seekBar is set.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action and clears refreshSpinnerActive, so a spinner request still
		// waiting for the menu is dropped.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// A paused track's blink stops with the screen.
		if (blinkController != null) {
			blinkController.stop();
		}
		// End the worker task.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		// onSaveInstanceState has already stored pendingTrackItem when recreation needs it, so the
		// field and the service reference can be released here.
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a track info fetch is pending; onCreate treats a restored item as a
		// dialog that must come back.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog's scroll view; when no dialog shows,
		// nothing is stored and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio431132_PlaylistManager.class);

		// This is the playlist that gets used if the library can't be refreshed.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio431132/playlist_858201_671315_431132";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager's current playlist becomes an empty list with this screen's id and modes, so
		// getCurrentPlaylist returns a list with the right identity until PLAYLIST_EXPANDED brings
		// the full one.
		Audio431132_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids, not contents, are sent: the manager reads the same four parallel arrays of
		// files, titles, descriptions and track types itself.
		expandIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio431132_track_files);
		expandIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio431132_track_titles);
		expandIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio431132_track_descriptions);
		expandIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio431132_track_types);
		expandIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431132_playlist.json");
		// Asks the manager to write the expanded list to Audio431132_playlist.json as well, the
		// same file loadPlaylistFile and savePlaylistToFile use.
		expandIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		// Called from onCreate and both playlist broadcasts; without the recycler there is nothing
		// to show or scroll.
		if (recyclerView == null) {
			return;
		}

		// Update the adapter for the list view
		PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter is created once with this activity as context and as both click listeners;
		// later calls only swap its playlist.
		if (audioItemAdapter == null) {
			audioItemAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio431132);
			recyclerView.setAdapter(audioItemAdapter);
		} else {
			audioItemAdapter.setPlaylist(playlist);
		}

		// listIndex is the first fully visible row saved by savePlaylistPosition in this
		// activity's private preferences; 0 when never saved.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int savedPlaylistPosition = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPlaylistPosition);
			}
		}

		// Start the requested track if the service is stopped, or paused on another playlist.
		if (playlist != null) {
			if (audioService != null) {
				// A requested index is used once: it is cleared even when the service is busy with
				// this list, so later refreshes do not start it. For example index 3 while the
				// service is paused on this same list leaves playback alone and clears the index.
				if (autoPlayTrackIndex >= 0) {
					boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				} else if (pendingAutoPlay) {
					boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
						playTrackAt(0);
					}
				} else {
					// Nothing was requested, so pendingAutoPlay is already false and the flag
					// reset below is skipped.
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored before any playlist or service call.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		buildEventKey();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int index) {
		// The playlist's current index moves first, then the adapter supplies the item, which must
		// exist before the service is asked to play.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (audioItemAdapter != null) {
			track = audioItemAdapter.getItem(index);
		}

		// Nothing is started without a bound service; the track then stays selected in the list
		// but does not play.
		if (track != null) {
			if (audioService != null) {
				// The service takes this screen's playlist, with its resume position set to 0 and
				// resume playback turned off before the play request.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setResumePlayback(false);

				// Start up the audio service to play the selected track.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index travels in the intent; the action and target class come from the
				// service itself.
				playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Cleared so refreshPlayerControls finds the title view again and refreshes the
				// now-playing text.
				trackTitleView = null;
				// If the binding was lost the play intent is reused to bind again;
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerControls();
				}
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// A named preferences file, separate from the activity-private one from getPreferences; it
		// holds the REPEAT_MODE and PLAYLIST_MODE keys.
		return getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", Context.MODE_PRIVATE);
	}

	private void changeRepeatMode(Playlist.RepeatMode newMode, String statusMessage) {
		if (audioService != null) {
			// The mode is applied to the service, the local playlist, the icon and the stored
			// preference, in that order; the service and playlist steps are skipped when either is
			// missing.
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		applyRepeatIcon(newMode);

		SharedPreferences sharedPreferences = getPlayerPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so a loadRepeatMode right after sees the new value.
				sharedPreferencesEditor.commit();
			}
		}

		// Menu choices pass null and show no toast; the repeat button passes a message.
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private void changeShuffleMode(Playlist.ShuffleMode newMode, String statusMessage) {
		// Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only changes the
		// mode field and does not reorder here.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only if its order differs from the freshly
				// shuffled local one, or if there is no local list; a list already in the same
				// order is not shuffled a second time.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		applyShuffleIcon(newMode);

		SharedPreferences sharedPreferences = getPlayerPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("PLAYLIST_MODE", newMode.name());
				sharedPreferencesEditor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sharedPreferences = getPlayerPreferences();
		Playlist.RepeatMode loadedMode = null;
		if (sharedPreferences != null) {
			// The stored name defaults to OFF's name; valueOf throws IllegalArgumentException for
			// a name that matches no constant. A stored "ONE_TRACK" yields ONE_TRACK.
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			loadedMode = Playlist.RepeatMode.valueOf(modeName);
		}
		// Reached only when the preferences object is null; the playlist's mode, then the
		// service's, then OFF are used.
		if (loadedMode == null) {
			if (playlist != null) {
				loadedMode = playlist.repeatMode;
			} else if (audioService != null) {
				loadedMode = audioService.getRepeatMode();
			} else {
				loadedMode = Playlist.RepeatMode.OFF;
			}
		}
		return loadedMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences sharedPreferences = getPlayerPreferences();
		Playlist.ShuffleMode savedShuffle = null;
		if (sharedPreferences != null) {
			// Same scheme as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
			String shuffleName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedShuffle = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (savedShuffle == null) {
			if (playlist != null) {
				savedShuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffle = audioService.getShuffleMode();
			} else {
				savedShuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffle;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				if (sharedPreferencesEditor != null) {
					sharedPreferencesEditor.putInt("listIndex", index);
					// The player state and current index are stored beside the scroll position
					// when a playlist exists.
					if (playlist != null) {
						sharedPreferencesEditor.putString("playerState", playlist.playerState.name());
						sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shown, share is forced into the action bar with its icon; otherwise it is removed
		// from the inflated menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept so the spinner methods can expand or collapse it; a spinner
		// requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if (refreshSpinnerActive) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// The superclass overload takes the inflater and a false flag; its result is returned as
		// this method's.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModes = shuffleMode.getSubMenu();
			if (shuffleModes != null) {
				// Checked states follow the stored preferences rather than the service: SEQUENTIAL
				// checks the off item and any other mode checks the on item.
				Playlist.ShuffleMode currentShuffle = loadShuffleMode();
				MenuItem modeItem = shuffleModes.findItem((currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModes = repeatMode.getSubMenu();
			if (repeatModes != null) {
				Playlist.RepeatMode currentRepeat = loadRepeatMode();
				int itemId;
				// ONE_TRACK and ALL_TRACKS have their own items; OFF and anything else check the
				// off item.
				switch (currentRepeat) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatModes.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			// This item only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item is not marked handled and
				// goes on to the superclass.
				if (playlist != null) {
					changeRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.shuffle_mode_off:
				changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The scroll position is saved before the list is replaced; the spinner from
			// expandPlaylist runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				buildEventKey();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			case R.id.share: {
				String shareString = "";

				// If playing, share the current track info if any
				if (audioService != null && audioService.hasCurrentTrack()) {
					// The now-playing text is used unless it is empty or the no-track string; a
					// shareable uri is appended after the formatted text. Text "Song" and uri U
					// give listening_to("Song"), a space, then U.
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri()) {
						// Add the stream link
						if (shareString.length() > 0) {
							shareString = shareString + " ";
						}
						shareString = shareString + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// When the service has no track, the local current item is described instead;
					// describeTrack already applies the listening_to wording.
					shareString = describeTrack(playlist.getCurrentItem());
				}

				// Without track details, share the library title
				if (shareString.length() == 0) {
					// An empty result at this point falls back to the app title.
					shareString = getString(R.string.listening_to, AppUtils.getAppTitle(this, contentAdCategory));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);

				processed = true;
				break;
			}
		}

		// The superclass sees the item only when no case here marked it processed.
		return processed || super.onOptionsItemSelected( item );
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service whose playlist is the same as this screen's; most
		// controls and receivers use it to decide whether to act.
		return (audioService != null) && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Group ids name the action and item ids carry the row position, which
		// onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info, 11 to 19 cache and playback entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				// Use the track title as the context menu header
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; notification and alarm entries depend
			// only on their flags.
			if (ringtoneEnabled) {
				if (isPhoneCapable()) {
					// Context menu item to set the ringtone for the clicked audio file.
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				// Context menu item to set the notification sound for the clicked audio file.
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				// Context menu item to set the alarm for the clicked audio file.
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				// Context menu item to share the info for the selected audio file.
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Cache and playback entries, each offered only where its handler acts.
			if (trackItem != null) {
				// Without a bound cache service the state is null and cached is false, so a
				// downloadable, non-live track is offered both download entries and the handlers
				// fall back to service intents.
				CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getCacheItem(trackItem.uri).state : null;
				boolean cached = (audioCacheService != null) && audioCacheService.isCached(trackItem.uri);
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
				// A queued or downloading track offers cancel instead of download; a cached file
				// can be deleted whatever its state.
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (trackItem.isDownloadable() && !trackItem.type.isLiveStream() && !cached) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				// current implies isPlayingThisPlaylist, which needs a non-null service, so the
				// service calls in this branch have one. A stopped current track is offered play;
				// otherwise resume or pause by state, plus stop and restart.
				if (!current || audioService.isStopped()) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				} else {
					if (audioService.isPaused()) {
						menu.add(15, position, 0, R.string.audio_context_menu_resume);
					} else if (audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the track index and group ids carry the action, as set in
		// onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		// -1 is passed to the superclass without decoding.
		if (trackIndex != -1) {
			boolean positionReset = false;

			int contextType = item.getGroupId();
			switch (contextType) {
				case 1:
					if (ringtoneEnabled) {
						// Both steps first store the request type and track; without the
						// write-settings grant the system settings screen comes first, and
						// onActivityResult resumes with the storage permission.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						// Shares the describeTrack text for that row, or the app title when the
						// track has neither title nor uri; a missing item or playlist shows an
						// error toast.
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String shareString = describeTrack(audioItem);

								// Without track details, share the library title
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, AppUtils.getAppTitle(this, contentAdCategory));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity( shareIntent );
						}
					}
					break;

				// Track info
				case 6: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// pendingTrackItem is what onPrepareDialog for the progress dialog
							// fetches info for; it is saved across recreation so the fetch can
							// restart.
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case 11: {
					// Download this track and play it when ready
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Two request codes from IdGenerator keep the play and load
							// PendingIntents distinct, since PendingIntents whose request code and
							// intent match are shared by the system.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent playIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							// The play intent carries the playlist id, the manager's action
							// prefix, the title and a PendingIntent that loads
							// Audio431132_playlist.json; the whole intent is handed to the cache
							// service with the autoplay request.
							playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX", Audio431132_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE", title);
							}
							Intent loadIntent = Audio431132_PlaylistManager.createLoadIntent(this, "Audio431132_playlist.json");
							playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// With a bound cache service the download is queued directly;
							// otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
							// play PendingIntent.
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								buildEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Plain download: the same checks as the download-and-play entry, but with
				// AUTOPLAY false and no play intent.
				case 12: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (trackItem.isDownloadable()) {
								if (!trackItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(trackItem.uri);
									} else {
										Intent cacheIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", trackItem.uri);
										cacheIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
										startService(cacheIntent);
									}
								}
							}
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; there is no intent fallback here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem downloadingItem = playlist.getItem(trackIndex);
						if (downloadingItem != null) {
							audioCacheService.cancelDownload(downloadingItem.uri);
						}
					}
					break;

				// Play and resume both go through playTrackAt with the row index.
				case 14:
					playTrackAt(trackIndex);

					buildEventKey();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(trackIndex);

					buildEventKey();
					getActivityTitleForAnalytics();
					break;

				// The service may have moved on since the menu opened, so the row is checked again
				// against the current track before pausing.
				case 16:
					// Pause if this track is the one playing.
					if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					// Stop if this track is the one playing.
					if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// For the current track the service seeks to 0 and the stored cache position is
				// cleared; for another row only the cache position is cleared, and only when the
				// cache service is bound.
				case 18:
					if (audioService != null && playlist != null) {
						if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setResumePlayback(false);

							// Seek to the beginning
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getTrackUri(trackIndex), 0);
							}

							positionReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getTrackUri(trackIndex), 0);

							positionReset = true;
						}

						// Rows are redrawn only when a position was actually reset.
						if (positionReset) {
							// Force the list view to refresh its display.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem downloadedItem = playlist.getItem(trackIndex);
						if (downloadedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(downloadedItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", downloadedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Each group handled above returns true, including ones whose feature flag is off.
		return true;
	}

	/**
	 * -1 means no request in flight. These carry the action and track across the rationale dialog,
	 * the runtime permission prompt and the settings screen, whose answers arrive in separate
	 * callbacks.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	private void requestStoragePermission(int requestType, int trackIndex) {
		permissionRequestType = requestType;
		permissionRequestTrack = trackIndex;
		// The request type doubles as the permission request code, so onRequestPermissionsResult
		// maps codes 1, 2 and 3 back to ringtone, notification and alarm.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the system says one is due; declining or
			// cancelling it clears the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request for permission.
								ActivityCompat.requestPermissions(Audio431132.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
			} else {
				// Request for permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Already granted: the sound is set at once and the stored request cleared.
			switch (requestType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}

			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String requestMsg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(requestMsg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the first result is checked, since each request asks for one permission; the track
		// comes from the stored field.
		switch (requestCode) {
			case 1:
				// Set the ringtone if the storage permission has been granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared whatever the code, including codes handed to the superclass.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_RESULT = 50;

	private void requestWriteSettings(int requestType, int trackIndex) {
		permissionRequestType = requestType;
		permissionRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page where the user lets this package modify system
						// settings; the result returns to onActivityResult with this request code.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionRequestTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		});
	}

	/**
	 * From API 23 the grant is checked at run time; older versions report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to uiHandler, which was
	 * created on the thread that built the activity, so callers on other threads can use it.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			// Post the UI updating code to our Handler
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null info, or the TrackInfo2.empty() value compared by reference, shows only
					// title and description. With info, title "Radio" and song "Tune" give
					// "Radio", two line separators, "Tune"; the status line reads online for any
					// non-zero streamStatus.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(
								info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// the scroll offset resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri and for the uri last recorded as bad. With lastBadUrl "x", "x" gives
	 * false and "y" gives true.
	 */
	private boolean isNotLastBadUrl(String uri) {
		return (uri != null && !uri.equals(lastBadUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
				// each show and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle( R.string.track_info_dialog_title )
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissal by OK or cancel clears showingTrackInfo, so the dialog
								// is not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface d ) {
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// a later showDialog creates it anew; with no task running nothing is
						// done.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);

		// Each section, its heading and its divider line are shown only when the matching text is
		// non-empty, and hidden with GONE otherwise.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if (artistLine != null) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if (albumLine != null) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if (yearLine != null) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility( View.VISIBLE );

						// Restore the previous scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's layout, when the
						// saved offset can be reached.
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the fetch. Live streams and failed
			// asset opens end in showTrackInfoDialog; assets and files report through
			// Audio431132TrackInfoCallback.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams read a status page through HtmlMetadataTask unless the uri already
				// failed, in which case the dialog opens straight away with empty info.
				if (item.type.isLiveStream()) {
					if (isNotLastBadUrl(item.uri)) {
						pendingTrackItem = item;
						HtmlMetadataTask.AudioLoadListener metadataListener = new HtmlMetadataTask.AudioLoadListener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo2 info) {
								if (info == null) {
									// Remember the stream whose status page could not be read
									lastBadUrl = item.uri;
								}
								showTrackInfoDialog(item, info);
							}
							@Override
							public void onStatus(String url, int code) {
								// Bad or missing pages record the url, so the next request for
								// that stream skips the status-page task.
								if (code == HtmlMetadataTask.STATUS_BAD_PAGE || code == HtmlMetadataTask.STATUS_NO_PAGE) {
									lastBadUrl = url;
								}
							}
						};
						HtmlMetadataTask htmlTask = new HtmlMetadataTask(metadataListener);
						currentTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback resolveCallback = new Audio431132TrackInfoCallback(this, item);

					// Assets are opened from the asset manager under the playlist folder; other
					// items go to FileLoadTask with the uri.
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(resolveCallback);
						currentTask = assetTask;
						try {
							String localPath = item.uri;
							// playlist is still null while a restored screen waits for its manager.
							String assetPrefix = playlist != null ? playlist.folder : null;
							// folder "sounds" with uri "a.mp3" gives "sounds/a.mp3". A null
							// or empty folder uses the uri as it is.
							String assetPath = assetPrefix != null && !"".equals( assetPrefix ) ? assetPrefix + "/" + localPath : localPath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened the dialog is still shown, with null
							// info, which leaves the title and description only.
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, null);
									}
								});
							}
						}
					} else {
						FileLoadTask urlTask = new FileLoadTask(resolveCallback);
						currentTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item, so the progress dialog is removed; the removal is posted to run
				// after this prepare pass.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean superCalled = false;

		// Only the write-settings code is handled here; superCalled makes sure the superclass is
		// called exactly once either way.
		switch (requestCode) {
			case WRITE_SETTINGS_RESULT:
				// With the grant in place the stored request continues to the storage permission
				// step; otherwise it is dropped.
				if (canWriteSettings()) {
					// Execute the same request as before.
					if (permissionRequestType != -1 && permissionRequestTrack != -1) {
						requestStoragePermission(permissionRequestType, permissionRequestTrack);
					}
				} else {
					permissionRequestType = -1;
					permissionRequestTrack = -1;
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				superCalled = true;
				break;
		}

		if (!superCalled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private boolean isPhoneCapable() {
		boolean result = true;

		// Defaults to true when no TelephonyManager is available; a PHONE_TYPE_NONE device counts
		// as having no phone.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	// Ask the ringtone service to set the selected track as ringtone, notification or alarm sound.
	private void setAsRingtone(int position, int type) {
		// Needs mounted external storage and a valid row. Live streams cannot be used, and the
		// ringtone type also needs a phone radio; the rest is left to SetRingtoneService, which
		// reports by the RINGTONE_SET or ERROR broadcast.
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							setRingtoneIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		// Accepts only the three RingtoneManager types that callers pass and throws
		// IllegalArgumentException for anything else.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds a share line: the title, then artist, album and year in brackets separated by commas,
	 * then the uri for remote tracks. Title "Song", artist "A" and album "B" give "Song (A, B)".
	 * Without a title the uri alone is used. The text goes through R.string.listening_to unless it
	 * is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String shareString = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// With no artist the album leads; year alone gives "Song (Y)" and album with year
				// gives "Song (B, Y)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				// The uri is added only for tracks whose uri is shareable.
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				shareString = title;
			} else {
				// Use streaming URL as title
				String streamingUrl = audioItem.uri;
				if (streamingUrl != null && streamingUrl.length() > 0) {
					shareString = audioItem.uri;
				}
			}
		}

		// An empty result is returned unformatted so callers can test its length and fall back to
		// the app title.
		return shareString.length() > 0 ? getString(R.string.listening_to, shareString) : shareString;
	}

	/**
	 * Looked up again by refreshPlayerControls on each call and cleared in onStop; progressUpdater
	 * and the receivers check it for null.
	 */
	private SeekBar seekBar;

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands this screen's list to the service and asks for the current index, or 0
			// without a list. Only the resume position is reset here.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					// Intent to start audio service to begin or resume playing.
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list it moves the track; otherwise only the local
				// current index moves and the rows are redrawn, with no playback started.
				if (isPlayingThisPlaylist()) {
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
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes based on the stored value, not the
				// service's.
				Playlist.ShuffleMode currentShuffle = loadShuffleMode();
				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				Playlist.RepeatMode currentRepeat = loadRepeatMode();
				switch (currentRepeat) {
					case OFF:
						changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was asked for before the menu item existed; saved in the bundle as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinnerActive;

	private void startRefreshSpinner() {
		// The refresh item's action view serves as the spinner: expanding it shows the spinner and
		// collapsing hides it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		} else {
			// Start it once the menu item exists.
			refreshSpinnerActive = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	private void refreshPlayerControls() {
		// Found again on every call because onStop clears it; without the seek bar in the layout
		// nothing below runs.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
		// When the service is missing or busy with another list, the controls show an idle state
		// and the rows are redrawn.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasCurrentTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is only replaced when the view was not cached, nothing was shown yet, or
			// the no-track text is showing, so an error message set by a broadcast can stay.
			if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
				setTrackTitleText(audioService.getNowPlayingText());
			}
			// -1 from the service means no position, shown as 0:00.
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				// Set seekbar position and time elapsed text field.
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

			// While playing, progressUpdater runs after 1000 ms and reposts itself each second.
			if (audioService.isPlaying()) {
				// Keep the seek bar updated while the audio advances.
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		} else {
			seekBar.setProgress( 0 );
		}
		// A new listener is set on every refresh. Drags by the user seek the service only when it
		// plays this list, but the elapsed text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// When the user changes the progress bar, this method is called with
			// fromUser == true.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						// Only seek if this playlist is the one playing.
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
			// Runs only when the seek bar exists; setPlayPauseVisible then shows pause only for a
			// playing service on this list.
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	private void loadPlaylistFile(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the list instead.
		Intent loadIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.action.LOAD", null, this, Audio431132_PlaylistManager.class);
		loadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431132_playlist.json");
		loadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadIntent);
	}

	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.action.SAVE", null, this, Audio431132_PlaylistManager.class);
		saveIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME", "Audio431132_playlist.json");
		// The manager saves its current playlist, so it must be set before the save request goes
		// out.
		Audio431132_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void setPlayPauseVisible(boolean playing) {
		// Exactly one of the two buttons shows: pause only while playing this list, play
		// otherwise.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Replaced from the player preferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * One toast reused by showToast, so a new message replaces the one showing.
	 */
	private Toast toast = null;
	/**
	 * Starting colors used until applyColorTheme sets them from the theme or the toolbar swatch.
	 */
	private int primaryThemeColor = 0xDFFFFFFF;
	private int secondaryThemeColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true on connection and false on disconnect or stop; serviceBinding covers
	 * the gap after bindService. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries appear and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread; showTrackInfoDialog and onPrepareDialog post
	 * dialog work through it.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef gives the service instance that the activity then calls
			// directly.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refresh the player controls onscreen.
			refreshPlayerControls();

			// Blink the elapsed time if the player is currently paused.
			if (audioService != null) {
				// A service paused on this list gets the blinking elapsed time straight away.
				if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// A non-empty service list that is the same playlist replaces the local
					// instance, so both work on one object. An empty or missing service list is
					// replaced by the local one. A non-empty different list is left alone.
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
						// Adopt the service's instance of the same playlist.
						if (playlist.isSamePlaylist(audioServicePlaylist)) {
							playlist = audioServicePlaylist;

							audioService.resumePosition = 0;
							audioService.setResumePlayback(false);

							// Force the list view to refresh its display.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					} else {
						// Force audio service to switch to this playlist.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
					}

					// The requested track plays when the service is stopped or is paused on
					// another list; the request is cleared either way.
					if (autoPlayTrackIndex >= 0) {
						// Play the specified track, unless it runs from this list already
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
							playTrackAt(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					} else if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
			}

			// Icons follow the stored modes once the service is known; the cache sync then runs if
			// the cache service is bound too.
			applyShuffleIcon(loadShuffleMode());
			applyRepeatIcon(loadRepeatMode());
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// Runs the cache synchronization once both services are bound, from whichever binds second.
	private void startCacheSync() {
		// Each call starts a new task and replaces the field; onStop cancels the task stored
		// there.
		if (serviceBound && cacheServiceBound) {
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is pointed at audio_cache.dat, and Audio431132_cache.dat is merged
			// into it and removed, before the sync task may start.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio431132_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingServiceTask = null;
		}
	};

	private CacheConnectionHelper pendingServiceTask;

	// Blinks the elapsed time text while playback is paused.
	private Blinker blinkController = new Blinker(new Runnable() {

		@Override
		public void run() {
			// Nothing blinks until setCurrentTimeText has looked up the time view. Starting from
			// false the first tick hides the text, the next shows it, and so on.
			if (currentTimeView != null) {
				// Toggle the visibility on each tick.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar according to the position in the track.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling when the service is gone, the seek bar was cleared or playback is
			// no longer playing.
			if (audioService != null) {
				if (seekBar != null) {
					int seekBarPosition = audioService.getCurrentPosition();
					if (seekBarPosition != -1) {
						seekBar.setProgress(seekBarPosition);
						setCurrentTimeText(TimeFormat.format(seekBarPosition));
					} else {
						seekBar.setProgress(seekBarPosition);
						setCurrentTimeText( "0:00" );
					}
					// Repeat every second while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
   };
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private View trackInfoView;

	// For track info
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfoDialog, read by onPrepareDialog and stored by onSaveInstanceState so
	 * an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// End of track info
	AudioItem pendingTrackItem;
	/**
	 * The metadata task in flight, cancelled from onDestroy and when the progress dialog is
	 * cancelled; showTrackInfoDialog clears it.
	 */
	MetadataTask currentTask;
	/**
	 * The uri whose status page failed last; volatile, so a write from another thread is seen by
	 * the next isNotLastBadUrl check.
	 */
	volatile String lastBadUrl;

	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * False when the cache service is unbound or the name is empty; otherwise the service turns
	 * the name into a path that is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Moves the audio service over to the given playlist, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service with no playlist just takes the new one. Both callers assign playlist before
		// calling, so the identity test compares the service's list with the incoming one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is not that very list, it must at least be the same
				// playlist, or nothing changes and the service keeps its own list.
				if (!audioServicePlaylist.isIdenticalTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if its item still matches the playing item;
					// otherwise the playing item is searched in the new list, first as an item and
					// then by uri. Service at index 4 playing X, with X at index 6 in the new
					// list, gives 6.
					int savedIndex = audioServicePlaylist.getCurrentIndex();
					if (savedIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceTrack = audioService.getCurrentItem();
						if (audioServiceTrack != null) {
							savedIndex = newPlaylist.indexOf(audioServiceTrack);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOfUri(audioServiceTrack.uri);
							}
						} else {
							savedIndex = -1;
						}
					}
					// An index the new list lacks, including -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}
				// The new list takes the service's playback state before the service takes the
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if (!"com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET".equals( action )) {
				"com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Handles the playback service broadcasts registered in onStart; state changes also redraw
	 * every row.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this list, so playback of
			// another list leaves these controls alone.
			String action = intent.getAction();

			// Only react to the service while it is playing this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {
				final String broadcastStateText = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
				intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
				// The state arrives by name; valueOf throws if it names no PlaybackState constant.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(broadcastStateText);
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText( audioService.getNowPlayingText() );
						}

						// Show the pause button
						setPlayPauseVisible(true);

						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText( "0:00" );
						break;

					// Stopped resets the position and buttons and blanks the title, unless it
					// already reads no-track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText( "0:00" );

						setPlayPauseVisible(false);

						stopTimeBlink();

						if (statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitleText("");
						}
						break;

					// Playing runs a full refresh, which also restarts the once-a-second progress
					// updates.
					case Playing:
						refreshPlayerControls();

						// Show the pause button
						setPlayPauseVisible(true);

						stopTimeBlink();
						break;

					// Paused starts the blink; Playing, Preparing and Stopped stop it.
					case Paused:
						// Show the play button
						setPlayPauseVisible(false);

						// Blink the elapsed time while paused.
						if (blinkController != null) {
							blinkController.start();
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
				// The position is skipped if onStop has cleared the seek bar.
				if (seekBar != null) {
					int seekBarPosition = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekBarPosition);
					setCurrentTimeText(TimeFormat.format(seekBarPosition));
				}

			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the title text/status from Intent
				String nowPlayingText = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While stopped, a non-empty text is
				// blanked when the title does not already read no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						nowPlayingText = "";
					}
				}

				// Update the track title TextView
				setTrackTitleText(nowPlayingText);

			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
				// Error message from Service
				final String errorMessage = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
				// Service errors replace the title text.
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			// Redraws the rows so each row's cache state follows the cache service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the manager's broadcasts: load and expand results replace the local playlist, a
	 * failed load triggers an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Playlist newPlaylist;

			if ("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it isn't playing another one.
				boolean updateAudioService = true;
				// Decided before the list is replaced: the service gets the new list only if it is
				// bound and has no list or the same playlist as the old local one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateAudioService = false;
				}

				// Modes come from preferences and overwrite whatever the loaded file held.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				newPlaylist = Audio431132_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace the current playlist with the loaded one, keeping the shuffle and repeat modes.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already hand the list to the service with the
					// playing track's index; the step below sets it again when the earlier check
					// allowed.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					applyShuffleIcon(loadShuffleMode());
					applyRepeatIcon(loadRepeatMode());

					// The loaded list is written back to the file through the manager.
					savePlaylistToFile();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlayerControls();

					// Blink the elapsed time if the player is currently paused.
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so build it again
				expandPlaylist();
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load but with no save here, since the expand request sent by
				// expandPlaylist sets SAVE_AFTER_EXPANDING; the spinner stops even if no list came
				// back.
				boolean updateAudioService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateAudioService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				newPlaylist = Audio431132_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace the current playlist with the expanded one, keeping the shuffle and repeat modes.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					applyShuffleIcon(loadShuffleMode());
					applyRepeatIcon(loadRepeatMode());

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431132.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
					// screen, by stopping the spinner.
					PlaylistStatus thisStatus = PlaylistStatus.valueOf(statusString);
					switch (thisStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Reuse a single toast so messages replace each other.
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
	 * Views are looked up on first use and kept; the text is skipped if the layout lacks the view.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String titleText) {
		// statusText is stored even without a view, because onSaveInstanceState saves it and
		// several checks compare it with the no-track string.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void applyShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// Unknown modes fall to the SEQUENTIAL case. SHUFFLE only changes the tint to primary
			// and keeps the current drawable.
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void applyRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the
				// plain drawable and differ in tint.
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Stops the elapsed time blinking and leaves the text visible.
	private void stopTimeBlink() {
		// Does nothing until the time view has been looked up, since there is nothing to make
		// visible.
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();

				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	// Brings the cache state of every playlist track in line with the files and the player.
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services off the
		 * main thread, and onPostExecute redraws rows back on it.
		 */
		Audio431132 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = NetworkUtils.isStorageAvailable();
				boolean canDownload = NetworkUtils.canDownload();
				// With a playback service the loop also works out playing states; without one only
				// the cached files are checked.
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against
					// each track instead of the service's item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A track marked cached whose file is missing, or whose
									// storage is unavailable, loses its persisted mark.
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPersisted(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED track that is not marked cached is marked when
									// its file exists, or reset to NONE when it does not; either
									// counts as a change.
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPersisted(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading when downloads are allowed. A
								// PLAYING or STREAMING state is set to STOPPED when the service is
								// not on this list or the track is not the current one.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is skipped without counting a
							// change.
							if (playingThisPlaylist && isCurrentTrack) {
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
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Without a service, tracks whose files match their marks are
								// skipped; others are corrected as in the first loop and counted
								// as changed.
								if (cacheItem.cached) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPersisted(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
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
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed for onPostExecute, which unboxes it to decide on the redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
