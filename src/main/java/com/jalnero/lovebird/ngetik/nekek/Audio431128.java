/*
 * Shows one audio playlist in a RecyclerView under a bar of player controls, with playback run by
 * a bound AudioService and download state by a bound AudioCacheService. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes all of it. Those
 * receivers move service state, playback position and the playlist manager's results into the
 * views and the playlist field. The list comes straight from resource arrays, or, when it is
 * expandable, from the playlist manager service, whose LOAD, EXPAND and SAVE results replace the
 * playlist field and are pushed to the audio service. After both services connect, a background
 * task checks each track's cache record against the files on disk and the current playback.
 * Context menu entries lead to cache actions, playback intents, a track info dialog, or setting a
 * ringtone after a two-step permission flow.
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

public class Audio431128 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

	private static boolean isFirstRun = true;

	/**
	 * Static, so every instance of this screen uses the same checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only when onToolbarSwatchReady gets a primary color other than -1, and then painted as
	 * the background of the music controls bar.
	 */
	private int toolbarSwatchColor;
	/**
	 * Holds the text last passed to setTrackTitle, even when the title view was not found, so the
	 * receivers can compare it with the no_track string. It is saved under "StatusText" and put
	 * back in onCreate.
	 */
	private String statusText;

	// broadcast receivers are registered in onStart and unregistered in onStop
	private AudioService audioService;
	/**
	 * Non-null only while registered: onStart creates and registers it only when it is null, and
	 * onStop unregisters it and sets it to null, so a second onStart never registers it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by playbackConnection on connect and cleared on disconnect and in onStop; with
	 * cacheServiceBound it decides whether startCacheSync runs.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment a bind request is sent, so onStart does not send a second one while the
	 * first connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	/**
	 * Set once cacheConnection connects and cleared in onStop and on disconnect. startCacheSync
	 * needs it true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Assigned from the binder in cacheConnection. Where it is null, the context menu handlers
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The reconciliation task started last; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask playlistCacheTask;
	
	// track info dialog state, saved across configuration changes
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read in onSaveInstanceState and applied again in
	 * onPrepareDialog; loadTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are filled by loadTrackInfo, saved across recreation, and drawn by
	 * onPrepareDialog for dialog 2, where an empty or null string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 shows. It is saved as a
	 * parcelable, so a recreated screen starts the fetch again, and it is cleared when
	 * loadTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Stream URL whose page fetch last failed. differsFromLastBad compares against it so that
	 * stream is not queried again, and it is kept in the saved state.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays need the playlist manager to build the list. Only then do
	 * onRestart reload or expand the list and onStop save it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next refreshList with a bound service, or the playback connect, plays index
	 * 0. Each of them resets it after one attempt.
	 */
	private boolean playFirstTrack;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action found in onCreateOptionsMenu, or null when the menu has no refresh item;
	 * showRefreshing and hideRefreshing expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was asked for before the menu existed, so
	 * onCreateOptionsMenu can show it once the item is found. It is kept in the saved state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show track info; the dialog's OK and cancel clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * The list on screen. The playback connection may replace it with the service's own queue
	 * object, and the manager's broadcasts with the manager's list.
	 */
	private Playlist playlist; 
	private CacheConnectionHelper pendingServiceConnection;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app title used in share text; when it is still -1, onCreate takes the
	 * default from AppUtils.getDefaultTitleId.
	 */
	int sourceId = -1;
	/**
	 * Menu group (MENU_ALARM, MENU_NOTIFICATION or MENU_RINGTONE) and track position waiting on a
	 * permission grant or on the write-settings screen; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once by showToast and then reused with setText, so each new message replaces the
	 * text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * Starting colors, used until applyToolbarTheme derives them from the toolbar theme in
	 * onCreate. controlsColor tints the shuffle and repeat icons while they are off.
	 */
	private int toolbarColor = -536870913;
	private int controlsColor = -536870913;
	/**
	 * Each of these flags controls both the context menu entry and the matching branch in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled = true;

	private boolean timeVisible = false;

	/**
	 * Built while the activity is constructed, on the main thread, so the runnables posted to it
	 * run on the UI thread, where the dialogs and views are touched.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none.
	 * Whichever of refreshList or the playback connect first finds both the service and the
	 * playlist uses it once.
	 */
	private int autoPlayTrack = -1;

	// audioService sends playback position and status
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts arrive while another playlist plays in the service, and they are dropped
			// here, so these controls only follow this screen's own list.
			if (!isPlaylistPlaying())
				return;

			if ("com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.STATE");
				intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);

				// valueOf throws when the extra is missing or not a PlaybackState name, so each
				// STATE_CHANGED broadcast must carry a valid name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A track about to start: the title comes from the service, the pause button
					// shows, and the bar and the time go back to zero before the first position
					// update.
					case Preparing:
						if (Audio431128.this.audioService != null) {
							String nowPlaying = Audio431128.this.audioService.getNowPlayingText();
							Audio431128.this.setTrackTitle(nowPlaying);
						}
						Audio431128.this.setPlayPauseVisible(true);
						Audio431128.this.stopTimeBlink();

						if (Audio431128.this.seekBar != null) {
							Audio431128.this.seekBar.setProgress(0);
						}
						Audio431128.this.setCurrentTime("0:00");
						break;

					case Stopped:
						// seekBar may be null because onStop clears it, so it is looked up again
						// here and the reset still reaches the view.
						if (Audio431128.this.seekBar == null) {
							Audio431128.this.seekBar = (SeekBar) Audio431128.this.findViewById(R.id.seekbar);
						}

						if (Audio431128.this.seekBar != null) {
							Audio431128.this.seekBar.setProgress(0);
						}
						Audio431128.this.setCurrentTime("0:00");
						Audio431128.this.setPlayPauseVisible(false);
						Audio431128.this.stopTimeBlink();

						// The title is cleared only when it shows a real track; a title that is
						// already no_track stays as it is.
						if (Audio431128.this.statusText != null
								&& !Audio431128.this.statusText.equals(Audio431128.this.getString(R.string.no_track))) {
							Audio431128.this.setTrackTitle("");
						}
						break;

					case Playing:
						Audio431128.this.updatePlayerUi();
						Audio431128.this.setPlayPauseVisible(true);
						Audio431128.this.stopTimeBlink();
						break;

					case Paused:
						Audio431128.this.setPlayPauseVisible(false);
						// Pausing starts the blink of the current time. Preparing, Stopped and
						// Playing stop it through stopTimeBlink.
						if (Audio431128.this.timeBlinker != null) {
							Audio431128.this.timeBlinker.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws all rows, not only the row of the current track.
				RecyclerView.Adapter adapter = Audio431128.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio431128.this.seekBar != null) {
					// The position goes both to the bar and, formatted, to the time label; the
					// bar's maximum was set from getDuration in updatePlayerUi.
					int seekPosition = intent.getIntExtra("com.jalnero.lovebird.ngetik.nekek.extra.SEEK_POSITION", 0);
					Audio431128.this.seekBar.setProgress(seekPosition);
					Audio431128.this.setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.NOW_PLAYING_TEXT");
                // Empty or null text shows no_track. Non-empty text is blanked instead when the
                // service is stopped and a real title is on screen.
                if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio431128.this.getString(R.string.no_track);
				} else if (audioService != null) {
					// Example: the service is Stopped and the bar shows "Song"; the incoming text
					// becomes "", so the title is cleared instead of keeping the old name.
					if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				Audio431128.this.setTrackTitle(nowPlaying);
				return;
			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED".equals(action)) {
				// track changes need no handling here
			} else if ("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line; a null message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio431128.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs the cache reconciliation off the UI thread. The activity field must be set before
	 * execute, as startCacheSync does. doInBackground returns whether any cache record changed,
	 * and onPostExecute redraws the list only in that case.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio431128 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Without both a playlist and a cache service nothing is checked, and the result is
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage and network are checked once per run, not once per track.
				boolean cacheAvailable = NetworkUtils.isStorageAvailable();
				boolean connected = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					// When this list is not the one playing, every row is compared with
					// AudioItem.empty() as the current track.
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentlyPlayingTrack = playlistIsPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// onStop cancels the task; the loop checks for that once per track and
						// stops between items.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentlyPlayingTrack);

							// Only tracks that the cache service already tracks get the file
							// checks; every other track reaches only the playback-state step
							// below.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A persisted record whose file is missing, or whose storage is
								// unavailable, loses its persisted flag.
								if (cacheItem.cached) {
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setPersisted(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setPersisted(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued tracks start downloading only when a download connection
								// is possible, and only for downloadable items that are not live
								// streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a track that is not the one
									// now playing from this list becomes STOPPED.
									if (!playlistIsPlaying || !isCurrentTrack) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track gets its live state: STREAMING or PLAYING
							// depending on whether the service is streaming it, or PAUSED. Any
							// other service state leaves the record as it is.
							if (playlistIsPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and no playback
					// state is written.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.cached) {
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setPersisted(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setPersisted(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			// The result is boxed because this AsyncTask is raw-typed and returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// A task that onStop cancelled skips the redraw.
			if (!isCancelled()) {
				if (changed == true && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is cast to ServiceBinder and the service is read from its serviceRef; the
			// checks below still test audioService for null.
			Audio431128.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio431128.this.serviceBound = true;
			// The UI is refreshed before the playlist is matched below, so while the service holds
			// another list the bar shows no_track.
			Audio431128.this.updatePlayerUi();

			if (Audio431128.this.audioService != null) {
				// A paused track from this list starts blinking again after rebinding, for example
				// after a rotation.
				if (Audio431128.this.isPlaylistPlaying()) {
					if (Audio431128.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio431128.this.timeBlinker != null) {
							Audio431128.this.timeBlinker.start();
						}
					}
				}
			}

			if (Audio431128.this.playlist != null && Audio431128.this.audioService != null) {
				Playlist serviceQueue = Audio431128.this.audioService.getPlaylist();
				// An empty service queue takes this list, with resumePosition at 0 and resume
				// playback off.
				if (serviceQueue == null || serviceQueue.size() == 0) {
					Audio431128.this.audioService.setPlaylist(Audio431128.this.playlist);
					Audio431128.this.audioService.resumePosition = 0;
					Audio431128.this.audioService.setResumePlayback(false);
				} else if (Audio431128.this.playlist.isSamePlaylist(serviceQueue)) {
					// use the service's queue, which keeps its current order
					Audio431128.this.playlist = serviceQueue;

					Audio431128.this.audioService.resumePosition = 0;
					Audio431128.this.audioService.setResumePlayback(false);

					// The adapter is pointed at the service's queue as well, so the rows show its
					// order.
					RecyclerView.Adapter adapter = Audio431128.this.recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(serviceQueue);
					}
				}

				// autoPlayTrack is tried before playFirstTrack, and both are reset here whether or
				// not playback started. Example: AutoPlayTrack 2 while the service plays this list
				// keeps the current track and drops index 2.
				if (Audio431128.this.autoPlayTrack >= 0) {
					// As in refreshList: a track running from this list is not restarted.
					if (Audio431128.this.audioService.isStopped() || (Audio431128.this.audioService.isPaused()
							&& !Audio431128.this.playlist.isSamePlaylist(Audio431128.this.audioService.getPlaylist()))) {
						Audio431128.this.playTrack(Audio431128.this.autoPlayTrack);
					}
					Audio431128.this.autoPlayTrack = -1;
					Audio431128.this.playFirstTrack = false;
				} else if (Audio431128.this.playFirstTrack) {
					Audio431128.this.playTrack(0);
					Audio431128.this.playFirstTrack = false;
				}
			}

			Audio431128.this.updateModeButtons();
			// startCacheSync runs only when the cache service is bound too; otherwise
			// cacheConnection starts it once it connects.
			Audio431128.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio431128.this.serviceBound = false;
		}
	};

	// runs the cache synchronization once both services are bound, from whichever binds second
	private void startCacheSync() {
		if (serviceBound && cacheServiceBound) {
			// Each call starts a new task, and onStop cancels only the one stored last.
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.activity = this;
			playlistCacheTask.execute();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			Audio431128.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio431128.this.cacheServiceBound = true;

			// The cache service is pointed at "audio_cache.dat" first, then mergeAndDelete is
			// called with this screen's own cache file name, before the sync starts.
			Audio431128.this.audioCacheService.setCurrentCache("audio_cache.dat");
			Audio431128.this.audioCacheService.mergeAndDelete("Audio431128_cache.dat");
			Audio431128.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio431128.this.cacheServiceBound = false;
			Audio431128.this.pendingServiceConnection = null;
		}
	};

	// receives the results of SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// blinks the current time while playback is paused
	private Blinker timeBlinker = new Blinker(
		new Runnable() {
			@Override
			public void run() {
				// Each tick flips the time view, so it blinks at the Blinker's rate.
				// timeVisible holds only this blink phase.
				if (Audio431128.this.currentTimeView != null) {
					if (Audio431128.this.timeVisible) {
						Audio431128.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio431128.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio431128.this.timeVisible = !Audio431128.this.timeVisible;
				}
			}
		}
	);

	// We update the SeekBar's progress by checking with audioService
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// With no service bound, the loop stops without touching the views.
			if (Audio431128.this.audioService == null)
				return;

			if (Audio431128.this.seekBar != null) {
				int currentPosition = Audio431128.this.audioService.getCurrentPosition();
				// -1 means the service has no position. The bar is still given -1, which
				// ProgressBar clamps to its minimum, and the label shows 0:00.
				if (currentPosition != -1) {
					Audio431128.this.seekBar.setProgress(currentPosition);
					Audio431128.this.setCurrentTime(TimeFormat.format(currentPosition));
				} else {
					Audio431128.this.seekBar.setProgress(currentPosition);
					Audio431128.this.setCurrentTime("0:00");
				}

				// It posts itself every 1000 ms only while playing, so pausing or stopping ends
				// the loop; updatePlayerUi starts it again.
				if (Audio431128.this.audioService.isPlaying()) {
					Audio431128.this.seekBar.postDelayed(Audio431128.this.progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {

		// Asks the shared checker whether this screen's parent can be reached, using the key
		// "material".
		return Audio431128.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio431128_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio431128_activity_title);

		// The controls are inflated into a ViewStub. NO_ID keeps the id from the music_controls
		// layout on the inflated root instead of giving it another id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Buttons that are missing from the layout are skipped without error.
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

		// Fixed size tells RecyclerView that changes to the rows do not change its own size.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.sourceId == -1) {
			this.sourceId = AppUtils.getDefaultTitleId(this);
		}

		boolean showingTrackInfoFromBundle = false;

		if (savedInstanceState != null) {
			showingTrackInfoFromBundle = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoFromBundle;

			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was running, so track info counts as showing, and
			// the one-day max age below is not used.
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				showingTrackInfoFromBundle = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is set again from the bundle so it shows before the service connects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.playFirstTrack = false;

		// When the manager is already loading or expanding, this screen waits for its broadcast
		// instead of starting another load.
		boolean managerBusy = Audio431128_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			this.playlistIsExpandable = Playlist.isExpandable(this,
							R.array.Audio431128_track_types, 
							R.array.Audio431128_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is sent instead when track info
				// is showing or was restored. The value goes to the manager as MAX_AGE_MILLISECS.
				long maxAge = (!showingTrackInfo && !showingTrackInfoFromBundle ? 24 * 60 * 60 * 1000L : 0);

				loadPlaylist(maxAge);
			} else {
				// Without expansion, the list is built directly from four parallel resource
				// arrays, with the same id that expandPlaylist gives its list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio431128/playlist_858201_671315_431128";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
							R.array.Audio431128_track_files,
							R.array.Audio431128_track_titles, 
							R.array.Audio431128_track_descriptions, 
							R.array.Audio431128_track_types);
				// The shuffle and repeat modes come from the stored preferences, so the list
				// starts in the modes chosen last.
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				this.playlist = trackBuilder.build();
	
				refreshList();
			}
		} else {
			// Only a fresh start works out expandability here; a restored screen keeps the values
			// from its bundle.
			if (savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this,
								R.array.Audio431128_track_types,
								R.array.Audio431128_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if (Audio431128_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
			// The list the manager holds shows until its broadcast brings the new one.
			this.playlist = Audio431128_PlaylistManager.getCurrentPlaylist();
			if (this.playlist != null) {
				refreshList();
			}
		}

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    if (display != null) {
	    	this.displayRotation = display.getRotation();
	    }

	    // -1 tells applyToolbarTheme to read the color from the toolbar theme.
	    this.applyToolbarTheme(-1);
	}

	/**
	 * Tints play, pause, prev, next, the title and both time labels with toolbarColor, and shuffle
	 * and repeat with controlsColor. A color of -1 means the primary color of toolbar_theme; when
	 * the attribute resolves to 0, the previous toolbarColor stays. controlsColor is the theme's
	 * secondary color, with toolbarColor passed as its fallback.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
			}
		} else {
			this.toolbarColor = color;
		}

		this.controlsColor = this.toolbarColor;
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.controlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.toolbarColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.toolbarColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.toolbarColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
		if (primaryColor != -1) {
			this.toolbarSwatchColor = primaryColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyToolbarTheme(themeColor);
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps a second bind from being sent while the first connection is still
		// pending.
		if (!serviceBound && !serviceBinding) { 
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start where it is not already bound; onStop releases
		// it.
		if (!cacheServiceBound) {
			bindService(new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for the five AudioService broadcasts that AudioServiceReceiver handles, through
		// the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.jalnero.lovebird.ngetik.nekek.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.jalnero.lovebird.ngetik.nekek.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		} 

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// Before the service connects this shows the idle state; the connection callback refreshes
		// the UI again.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: EXPANDED status runs the expansion again, SAVED status
		// reloads with a one-day max age, and any other status leaves the list as it is.
		if (playlistIsExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio431128_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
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

		// The scroll position, player state and current index are written on every pause.
		savePlayerState();
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, so no second write starts on
		// top of one that is running.
		if (playlistIsExpandable) {
			if (!Audio431128_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// The playback service is unbound only when a bind was sent.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds, so the binding is released even before it connects
		unbindService(cacheConnection);
		// The cache binding is released unconditionally.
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

		// The views are dropped so the next lookup finds them in the current layout.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the refresh progress and clears any deferred request for it.
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {
		// A paused track's blink stops with the screen.
		if (this.timeBlinker != null) {
			this.timeBlinker.stop();
		}
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		// The service reference is dropped without unbinding; onStop has already unbound it.
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// A fetch in progress is saved so onCreate can treat track info as showing.
		if (pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		state.putString("LastBad7Html", this.lastBadUrl);

		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is taken from the live view only while the dialog shows;
					// otherwise the key is not written and onCreate reads 0.
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		state.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	private void expandPlaylist() {
		// Sends EXPAND to the playlist manager with the four resource array ids and the json file
		// name.
		Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio431128_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio431128/playlist_858201_671315_431128";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager's current list is first replaced by a list built without tracks, carrying
		// this screen's id and the modes from the preferences.
		Audio431128_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio431128_track_files);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio431128_track_titles);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio431128_track_descriptions);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio431128_track_types);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
				"Audio431128_playlist.json");

		// Asks the manager to save once expansion is done; showRefreshing then shows progress
		// until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshing();
	}

	/**
	 * Creates the adapter on the first call, and afterwards only gives it the new playlist. It
	 * then scrolls to the saved "listIndex" and uses any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// This screen is passed three times, as context, click listener and long-click
			// listener.
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio431128));
		} else {
			adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(this.playlist);
			}
		}

		// Scrolls to the index written by savePlayerState, 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a bound service, autoPlayTrack stays set, and the playback connection uses it
		// later.
		if (this.playlist != null && this.audioService != null) {
			boolean serviceStopped = false;

			// Example: AutoPlayTrack 3 while the service is stopped plays track 3. If the service
			// is paused on this same list it keeps its place, and index 3 is dropped.
			if (this.autoPlayTrack >= 0) {
				boolean queueMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				serviceStopped = this.audioService.isStopped();
				if (serviceStopped
						|| (this.audioService.isPaused() && !queueMatches)) {
					playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else if (this.playFirstTrack) {
				boolean queueMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				serviceStopped = this.audioService.isStopped();
				if (serviceStopped
						|| (this.audioService.isPaused() && !queueMatches)) {
					playTrack(0);
				}
			} else {
				// Returns early when there is nothing to auto-play.
				return;
			}

			this.playFirstTrack = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// starts playback of the given track through the service
	private void playTrack(int position) {

		// The list's current index is set before the list goes to the service; the play intent
		// also carries the index.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem fileItem = null;
		// Nothing is sent unless the adapter returns an item for the position and a service is
		// bound.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			fileItem = ((PlaylistAdapter)adapter).getItem(position);
		}

		if (fileItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setResumePlayback(false);

			// The track starts through startService with the service's own play action, so the
			// service is started as well as bound.
			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", position);
			startService(intent);

			// With trackTitleView null, updatePlayerUi treats the title as missing and shows the
			// service's now-playing text.
			this.trackTitleView = null;

			// When no binding exists, the same play intent is used to bind.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlayerUi();
			}
		}
	}

	private SharedPreferences getModePreferences() {

		// A single fixed preferences file holds "REPEAT_MODE" and "PLAYLIST_MODE".
		return this.getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the service and on this list, changes the button, stores the name under
	 * "REPEAT_MODE" with a synchronous commit, and shows the message when it is not empty.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatType, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatType);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatType;
		}

		updateRepeatButton(repeatType);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatType.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleType, String message) {
		// Switching to SHUFFLE shuffles this list again. Switching to SEQUENTIAL only changes the
		// flag and does not reorder anything here.
		Playlist serviceQueue = null;

		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleType;
			if (shuffleType == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			serviceQueue = this.audioService.getPlaylist();
		}
		// The service's queue is shuffled too, unless hasSameOrder finds that it already matches
		// this list, for example when both are the same object.
		if (serviceQueue != null) {
			serviceQueue.shuffleMode = shuffleType;
			if (shuffleType == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = (
						this.playlist != null ? !serviceQueue.hasSameOrder(this.playlist) : true);
				if (needsShuffle) {
					serviceQueue.shuffle();
				}
			}
		}

		updateShuffleButton(shuffleType);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleType.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins, and OFF is used when nothing is stored. valueOf throws when the
	 * stored text is not a RepeatMode name. The playlist, service and OFF fallbacks below are used
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatType = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			repeatType = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatType == null) {
			if (this.playlist != null) {
				repeatType = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					repeatType = this.audioService.getRepeatMode();
				} else {
					repeatType = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatType;
	}

	/**
	 * Works like getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleType = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			shuffleType = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleType == null) {
			if (this.playlist != null) {
				shuffleType = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					shuffleType = this.audioService.getShuffleMode();
				} else {
					shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleType;
	}

	private void savePlayerState() {
		// records the list position, player state and current track
		if (this.layoutManager != null) {
			// -1 is returned when no row is fully visible, for example with an empty list, and is
			// stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (this.playlist != null) {
						// playlist.playerState must be non-null here, because name() is called on it.
						AudioService.PlaybackState playlistState = this.playlist.playerState;
						editor.putString("playerState", playlistState.name());

						int trackIndex = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled, the share item always shows in the toolbar with the share icon.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without a refresh action the item is removed and refreshMenuItem is null, so
		// showRefreshing only records its request.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed is shown now.
			if (this.startProgressWhenActionReady) {
				this.showRefreshing();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class is told not to add its common items.
		boolean addCommonItems = false;
		return super.onCreateOptionsMenu(menuInflater, menu, addCommonItems);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The checked entries are set again each time the menu opens, from the stored modes.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleType = this.getShuffleMode();
				// Every shuffle mode other than SEQUENTIAL checks the "on" entry.
				int menuId = (shuffleType == Playlist.ShuffleMode.SEQUENTIAL 
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				MenuItem checkableItem = subMenu.findItem(menuId);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int menuId;
				Playlist.RepeatMode repeatType = this.getRepeatMode();
				// An unknown repeat mode checks the off entry.
				switch (repeatType) {
					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkableItem = subMenu.findItem(menuId);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumedTap = false;

		switch (item.getItemId()) {
			// Always shows no_current_track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
				consumedTap = true;

				break;

    		case R.id.refresh:
				// The list position is saved before expanding, so refreshList can restore it when
				// the new list arrives.
				this.savePlayerState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				consumedTap = true;

				break;

			// The repeat items act only when there is a playlist; otherwise the tap is not
			// consumed and goes to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					consumedTap = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumedTap = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumedTap = true;
				}
				break;

			// The shuffle items leave consumedTap false, so super.onOptionsItemSelected also runs
			// and its result is returned.
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				}
				consumedTap = true;

				break;
	
			case R.id.share:
				String message = "";

				// Example: now-playing "Song" with a shareable URI u gives listening_to("Song")
				// followed by a space and u. A no_track title adds only the URI.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += currentItem.uri;
						}
					}
				} else {
					// Without a current service track, the label of this list's current item is
					// used.
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						message = buildTrackLabel(this.playlist.getCurrentItem());
					}
				}

				// When no label could be built, the text names the app instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, 
							AppUtils.getAppTitle(this, this.sourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				consumedTap = true;
				break;
		}

		// The result is true when a case consumed the tap, and super's result otherwise.
		return consumedTap || super.onOptionsItemSelected(item);
	}

	// whether the service is playing this activity's playlist
	private boolean isPlaylistPlaying() {

		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group id;
		// onContextItemSelected reads them back in that way.
		boolean isValid = false;
		if (playlist != null) {
			isValid = playlist.isValidIndex(position);
		}
		if (isValid) {
			AudioItem fileItem = this.playlist.getItem(position);
			if (fileItem != null) {
				menu.setHeaderTitle(fileItem.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony; notification and alarm sounds do not.
			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// Cache and playback entries, each offered only where its handler acts.
			if (fileItem != null) {
				// cacheState is null without a cache service, so neither the cancel nor the
				// download branch depends on it then.
				CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getCacheItem(fileItem.uri).state : null;
				boolean cached = (audioCacheService != null) && audioCacheService.isCached(fileItem.uri);
				boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position);
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (fileItem.isDownloadable() && !fileItem.type.isLiveStream() && !cached) {
					menu.add(MENU_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				if (cached) {
					menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
				}
				// audioService is used here only when current is true, which means
				// isPlaylistPlaying found it non-null. Not current, or stopped, gives Play;
				// otherwise Resume or Pause, plus Stop and Restart.
				if (!current || audioService.isStopped()) {
					menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				} else {
					if (audioService.isPaused()) {
						menu.add(MENU_PLAY_RESUME, position, 0, R.string.audio_context_menu_resume);
					} else if (audioService.isPlaying()) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	/**
	 * Menu group ids. MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM are also used as permission
	 * request codes, so onRequestPermissionsResult can tell which sound type is pending.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set in onCreateItemContextMenu.
		int position = item.getItemId();
		// Item id -1 is not one of the track entries added in onCreateItemContextMenu.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action.
		switch (item.getGroupId()) {
			case MENU_DELETE_DOWNLOAD: {
				if (playlist == null)
					break;

				AudioItem fileItem = playlist.getItem(position);
				if (fileItem == null)
					break;

				// A bound cache service is called directly; otherwise a DELETE intent carrying the
				// URI starts the service.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(fileItem.uri);
				} else {
					Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", 
							fileItem.uri);
					startService(intent);
				}
				break;
			}

			// When the track is this list's current one in the service, it seeks to 0 and its
			// cache position is reset as well.
			case MENU_RESTART: {
				boolean positionWasSet = false;
				if (audioService != null && playlist != null) {
					boolean queueMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (queueMatches && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getTrackUri(position), 0);
						}
						positionWasSet = true;
					} else if (audioCacheService != null) {
						// A track that is not playing only has its stored cache position reset to
						// 0.
						audioCacheService.setPosition(playlist.getTrackUri(position), 0);
						positionWasSet = true;
					}

					if (positionWasSet) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Stop and Pause act only on the track that the service is playing from this list; any
			// other row does nothing.
			case MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean queueMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (queueMatches && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean queueMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (queueMatches && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resume goes the same way as Play: playTrack with resumePosition 0 and resume
			// playback off.
			case MENU_PLAY_RESUME:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_PLAY:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Builds a PLAY intent for AudioService that carries the index, the playlist id, the
			// manager prefix, the title, and a PendingIntent that reloads the playlist from its
			// json file. It is then handed to the cache service as the autoplay intent of the
			// download.
			case MENU_CACHE_AND_PLAY: {
				if (playlist == null)
					break;

				AudioItem fileItem = playlist.getItem(position);
				if (fileItem == null
						|| !fileItem.isDownloadable()
						|| fileItem.type.isLiveStream()) {
					break;
				}

				// Each PendingIntent gets its own request code from IdGenerator; extras alone do
				// not make two PendingIntents distinct.
				int notificationId = IdGenerator.next();

				Playlist workingPlaylist = this.playlist;
				String trackTitle = fileItem.title;

				Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.audio.action.PLAY",
						null, this, AudioService.class);
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", position);
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
				if (workingPlaylist != null) {
					intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_ID",
							workingPlaylist.id);
				}
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_MANAGER_PREFIX",
						Audio431128_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TITLE",
							trackTitle);
				}
				Intent loadPlaylistIntent = Audio431128_PlaylistManager.createLoadIntent(
						this, "Audio431128_playlist.json");
				// The service can reload the playlist from its json file through this intent.
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
								this, IdGenerator.next(), loadPlaylistIntent, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(
							this, notificationId, intent, 0);

				// A null PendingIntent shows error_unable_to_start_audio_service and starts no
				// download.
				if (autoPlayIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(
								fileItem.uri,
								false,
								true,
								autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", 
								fileItem.uri);
						downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY_INTENT", 
								autoPlayIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                        .show();
				}
				break;
			}

			// A plain download, without autoplay, under the same checks as download-and-play.
			case MENU_DOWNLOAD: {
				if (playlist == null)
					break;

				AudioItem fileItem = playlist.getItem(position);
				if (fileItem == null
						|| !fileItem.isDownloadable()
						|| fileItem.type.isLiveStream()) {
					break;
				}

				if (audioCacheService != null) {
					audioCacheService.download(fileItem.uri);
				} else {
					Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.FROM_URI", 
							fileItem.uri);
					intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			// Cancelling needs a bound cache service; there is no intent fallback.
			case MENU_CANCEL_DOWNLOAD: {
				if (playlist == null)
					break;

				if (audioCacheService == null)
					break;

				AudioItem fileItem = playlist.getItem(position);
				if (fileItem == null)
					break;

				audioCacheService.cancelDownload(fileItem.uri);
				break;
			}

			case MENU_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// The item is recorded before showDialog(3), because the progress dialog's
						// onPrepareDialog starts the fetch from it.
						this.pendingTrackInfoItem = trackItem;
						this.showDialog(3);
					}
				}
				break;

			// When settings can be written, the next step is the storage permission; otherwise the
			// write-settings screen comes first, and onActivityResult continues from there.
			case MENU_ALARM:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestWritePermission(MENU_ALARM, position);
					} else {
						this.requestSettingsPermission(MENU_ALARM, position);
					}
				}
				break;

			case MENU_NOTIFICATION:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestWritePermission(MENU_NOTIFICATION, position);
					} else {
						this.requestSettingsPermission(MENU_NOTIFICATION, position);
					}
				}
				break;

			case MENU_RINGTONE:
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestWritePermission(MENU_RINGTONE, position);
					} else {
						this.requestSettingsPermission(MENU_RINGTONE, position);
					}
				}
				break;

			case MENU_SHARE: {
				Intent shareIntent = null; 
				if (this.shareAllowed) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String message = buildTrackLabel(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, 
										AppUtils.getAppTitle(this, this.sourceId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void requestWritePermission(int type, int position) {

		// The pending request is recorded first, so the dialog and the permission callback can
		// still reach the type and the track.
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = position;

		// Without the storage grant, a rationale dialog comes first when the system asks for one;
		// otherwise the permission is requested directly, with the type as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String confirmation = getString(R.string.file_save_permission_request);

				this.showConfirmDialog(confirmation,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// default shares the negative branch, so any button other than OK
							// clears the pending request.
							switch (which) {
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									Audio431128.this.pendingPermissionRequest = -1;
									Audio431128.this.pendingPermissionTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio431128.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Audio431128.this.pendingPermissionRequest);
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio431128.this.pendingPermissionRequest = -1;
							Audio431128.this.pendingPermissionTrack = -1;
						}
					}
				);

				// Returns with the request still pending, so onRequestPermissionsResult can use
				// it.
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);

			return;
		} else {
			// Permission has already been granted, so just do it
			switch (type) {
				case MENU_ALARM:
					this.setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;

				case MENU_NOTIFICATION:
					this.setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_RINGTONE:
					this.setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				default:
					break;
			}
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	private void showConfirmDialog(String message,
			android.content.DialogInterface.OnClickListener choiceListener,
			android.content.DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, choiceListener)
				.setNegativeButton(android.R.string.cancel, choiceListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request codes are the menu groups. An empty grantResults array, from an interrupted
		// request, counts as denied.
		switch (requestCode) {
			case MENU_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the result, also for codes handed to super.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	private void requestSettingsPermission(int type, int position) {

		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = position;

		String confirmation = getString(R.string.write_settings_permission_request);

		this.showConfirmDialog(confirmation,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							Audio431128.this.pendingPermissionRequest = -1;
							Audio431128.this.pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package; the result
							// comes back to onActivityResult with WRITE_SETTINGS_REQUEST.
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.jalnero.lovebird.ngetik.nekek"));
							Audio431128.this.startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio431128.this.pendingPermissionRequest = -1;
					Audio431128.this.pendingPermissionTrack = -1;
				}
			}
		);
	}

	private static final int WRITE_SETTINGS_REQUEST = 50;

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings grant, so this reports true.
		boolean okay = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				okay = false;
			}
		}
		return okay;
	}

	void loadTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {

		// Called when a fetch ends. The task and the pending item are cleared at once, and the
		// dialogs are changed on the handler.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (handler != null) {
			final TrackInfo2 trackInfo2 = trackInfo;
			final AudioItem audioItem2 = audioItem;
			// On the UI thread, progress dialog 3 is removed and info dialog 2 is shown with the
			// new strings.
			handler.post(
				new Runnable() {
					@Override
					public void run() {

						removeDialog(3);

						// Null or empty info keeps only the item's title and blanks the listener
						// section, so that section hides.
						if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
							trackInfoTitle = audioItem2.title;
							trackInfoShoutcast = "";
						} else {
							String lineSeparator = System.getProperty("line.separator");

							// Example: item "Radio" with song "Tune" gives "Radio", two line
							// separators, then "Tune".
							if (trackInfo2.getSongTitle().length() > 0) {
								trackInfoTitle = audioItem2.title + lineSeparator + lineSeparator
										+ trackInfo2.getSongTitle();
							} else {
								trackInfoTitle = audioItem2.title;
							}

							String onlineStatus = getString(R.string.metadata_status_offline);
							// Any non-zero streamStatus counts as online.
							if (trackInfo2.streamStatus != 0) {
								onlineStatus = getString(R.string.metadata_status_online);
							}

							int listeners = trackInfo2.currentListeners; 
							int uniqueListeners = trackInfo2.uniqueListeners; 
							int peakListeners = trackInfo2.peakListeners; 
							int maximumListeners = trackInfo2.maxListeners; 
							int bitrate = trackInfo2.bitrate; 

							// Five lines in fixed order: status, current and unique listeners,
							// peak, maximum, bitrate. Example: offline, 3 (100 unique), peak 8, max 100,
							// 128 each gets its own line.
							trackInfoShoutcast = onlineStatus + lineSeparator + getString(R.string.metadata_current_listeners, listeners, uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, maximumListeners) + lineSeparator + getString(R.string.metadata_bitrate, bitrate); 
						}

						// Artist, album and year are always set empty here, so those sections hide
						// in dialog 2.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem2.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						differsFromLastBad(audioItem2.uri);
					}
				}
			);
		}
	}

	/**
	 * True for a non-null URL other than lastBadUrl; null gives false.
	 */
	private boolean differsFromLastBad(String url) {
		boolean differs = url != null;
		if (differs) {
			if (url.equals(this.lastBadUrl)) {
				differs = false;
			}
		}
		return differs;
	}

	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dialog;
		// Id 2 is the track info dialog and id 3 the progress dialog; any other id goes to super.
		switch (type) {
			default:
				dialog = super.onCreateDialog(type);
				break;

			case 2:
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									Audio431128.this.showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio431128.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				// The indeterminate progress dialog stays up while the metadata fetch runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling it cancels the fetch and removes the dialog, but only when a task is
				// running.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									Audio431128.this.removeDialog(3);
								}
							}
						});
				break;
		}

		return dialog;
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog call, so both dialogs are filled again each
		// time they open.
		switch (id) {
			default:
				break;

			case 2:
				// While the flag is false, the dialog shows the content it already had.
				if (!this.showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle == null 
							|| this.trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(this.trackInfoTitle);
					}
				}

				// Every section follows this pattern: its heading, divider line and text are
				// hidden when the string is null or empty, and shown with the text otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

					// The listener section shows the five lines built in loadTrackInfo.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// The description section also restores the saved scroll offset when it shows.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null 
							|| this.trackInfoDescription.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// restore the saved scroll position of the dialog
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text is laid out; a
								// ScrollView clamps any offset beyond its current content height.
								scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, Audio431128.this.trackInfoScrollY);
										}
									}
								);
							}
						}
					}
				break;

			// Each time the progress dialog opens, a fetch starts for the pending item.
			case 3: {
				final AudioItem audioItem = this.pendingTrackInfoItem;
				// With no pending item, for example after a cancel, the dialog is removed on a
				// later pass of the handler instead of during this prepare call.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(
							new Runnable() {
								@Override
								public void run() {
									Audio431128.this.removeDialog(3);
								}
							}
						);
					}
					break;
				}

				// Live streams are fetched with HtmlMetadataTask unless their URL failed before;
				// in that case empty info is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (differsFromLastBad(audioItem.uri)) {
						this.pendingTrackInfoItem = audioItem;
						HtmlMetadataTask.AudioLoadListener listener =
							new HtmlMetadataTask.AudioLoadListener() {
								@Override
								public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
									// don't query a stream again after it failed
									if (trackInfo == null) {
										lastBadUrl = audioItem.uri;
									}
									loadTrackInfo(audioItem, trackInfo);
								}

								@Override
								public void onStatus(String url, int code) {
									if (code == HtmlMetadataTask.STATUS_BAD_PAGE || code == HtmlMetadataTask.STATUS_NO_PAGE) {
										lastBadUrl = url;
									}
								}
							};
						// The task is stored so a cancel of the progress dialog, or onDestroy, can
						// stop it.
						HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
						this.trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{audioItem.uri});
					} else {
						loadTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					// Non-stream items are read by an asset or a file task, which reports through
					// Audio431128TrackInfoCallback.
					this.pendingTrackInfoItem = audioItem;
					TrackInfoCallback fileListener = new Audio431128TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(fileListener);
						this.trackInfoTask = assetTask;
						try {
							String filename = audioItem.uri;

							// Asset paths are relative to the playlist's folder when it has one.
							// Folder "music" with URL "a.mp3" opens "music/a.mp3".
							// playlist is still null while a restored screen waits for its manager.
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}

							// openFd throws for a missing asset, and for an asset stored
							// compressed; either case goes to the catch.
							AssetFileDescriptor assetFd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();

							// On failure the fetch state is cleared, and null info is posted, so
							// the dialog shows the item's title alone.
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											loadTrackInfo(audioItem, null);
										}
									}
								);
							}
						}
					} else {
						// Other items are read from their uri as a file path.
						FileLoadTask fileTask = new FileLoadTask(fileListener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: when writing is now allowed and a request is pending, the
		// flow goes on to the storage permission; otherwise the request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1) {
					if (this.pendingPermissionTrack != -1) {
						this.requestWritePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
					}
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE gives
		// false.
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for a ringtone. Each failure shows a toast; success hands the item, its folder
	 * and the type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem fileItem = null;
				if (this.playlist.isValidIndex(position)) {
					fileItem = this.playlist.getItem(position);
				}

				if (fileItem != null) {
					if (!fileItem.type.isLiveStream()) {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_ITEM", fileItem);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						String typeText = getRingtoneTypeName(type);
						String errorMessage = getString(
								R.string.unable_to_set_live_stream,
								typeText); 
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeText = getRingtoneTypeName(type);
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					typeText); 
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);

		}
		// Only the three RingtoneManager types have names; any other type throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private String buildTrackLabel(AudioItem audioItem) {
		// Example: title "Song" with details "A", "" and "C" gives "Song (A, C)". A link item then
		// gets a space and its URL appended. Without a title, the URL alone is used. The result is
		// wrapped in listening_to unless it is empty.
		String message = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					message = title + " (";

					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else {
						if (hasAlbum) {
							message += album;
							if (hasYear) {
								message += ", " + year;
							}
						} else {
							if (hasYear) {
								message += year;
							}
						}
					}

					message += ")";
				} else {
					message = title;
				}

				if (audioItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				// An untitled item with an empty URL gives an empty result, which is returned
				// without listening_to.
				String href = audioItem.uri;
				if (href != null && href.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		// listening_to wraps only a non-empty label, so callers can test for length 0.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play hands this list to the service and starts at its current index, or 0 without a
		// list. Unlike playTrack, the resume playback flag is left as it is.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jalnero.lovebird.ngetik.nekek.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, the service moves to the previous track.
			// Otherwise only the list's own index moves and the rows redraw, and no audio starts.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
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
			// Next follows the same rule; the local advance is marked as MANUAL.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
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
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new state.
			Playlist.ShuffleMode shuffleType = getShuffleMode();
			if (shuffleType == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));

			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatType = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and shows a
			// toast for each.
			switch (repeatType) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Without the menu item, the request is recorded for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenActionReady = false;
		} else {
			this.startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshing() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// The deferred request is cleared even when the item is missing, so a later menu creation
		// shows no progress.
		this.startProgressWhenActionReady = false;
	}

	private void updatePlayerUi() {

		// Looked up on every call, since onStop sets seekBar to null.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// With no service, or another list playing, the bar is disabled and everything goes to
			// the idle state.
			if (this.audioService == null || !this.isPlaylistPlaying()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasCurrentTrack()) {
					// The maximum is the track duration, in the same units as the positions given
					// to setProgress.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is replaced only when the view is missing, no text is set, or it
					// shows no_track, so an error or broadcast title stays.
					if (this.trackTitleView == null
							|| this.statusText == null
							|| this.statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = this.audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					int currentPosition = this.audioService.getCurrentPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = this.audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second progress loop, but only while the service is
					// playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(
								this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Each call sets a new listener, replacing the previous one.
				this.seekBar
						.setOnSeekBarChangeListener(
								new SeekBar.OnSeekBarChangeListener () {
									@Override
									public final void onProgressChanged(SeekBar seekBar, int progress,
											boolean fromUser) {
										// Only drags by the user seek, and only while this list
										// plays; the time label follows the drag whenever a
										// service is bound.
										if (fromUser == true) {
											if (audioService != null) {
												if (isPlaylistPlaying()) {
													audioService.seekTo(progress);
												}
												setCurrentTime(TimeFormat.format(progress));
											}
										}
									}

									@Override
									public final void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public final void onStopTrackingTouch(SeekBar seekBar) {
									}
								});

				setPlayPauseVisible(this.audioService.isPlaying());
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
		// second one leads to expandPlaylist.
		Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.action.LOAD",
				null, this, Audio431128_PlaylistManager.class);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
				"Audio431128_playlist.json");
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.action.SAVE",
				null, this, Audio431128_PlaylistManager.class);
		intent.putExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.FILENAME",
				"Audio431128_playlist.json");
		// The list to save is handed over through setCurrentPlaylist; the intent carries only the
		// file name.
		Audio431128_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void setPlayPauseVisible(boolean playing) {

		// Exactly one of the two buttons shows: pause only while playing and with this list in the
		// service, play otherwise.
		boolean showPause = playing && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleType) {

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL, and any unknown mode, resets the icon and tints it with controlsColor;
			// SHUFFLE keeps the icon and tints it with toolbarColor.
			switch (shuffleType) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            		shuffleButton.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
            		shuffleButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatType) {

		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
			// tinted with toolbarColor or controlsColor.
			switch (repeatType) {
				default:
				case OFF:
            		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
	        		repeatButton.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
            		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        		repeatButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
            		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	        		repeatButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// shows a short toast message
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				// Created once with empty text; later calls only change its text.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String totalTime) {

		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {

		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle) {

		// statusText is updated even when the view is missing, so the receivers compare against
		// the intended title.
		this.statusText = trackTitle;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}


	private void stopTimeBlink() {
		// Stops the blink and leaves the time visible.
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();

			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// redraws the rows so each row's cache state follows the cache service
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED install the manager's current list, and an empty result changes
			// nothing.
			String action = intent.getAction();
			if ("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True only with a bound service whose queue is null or isSamePlaylist with the
				// old list; it is worked out before the list is replaced.
				boolean queueMatches = true;
				if (Audio431128.this.audioService == null
						|| (Audio431128.this.audioService.getPlaylist() != null
							&& !Audio431128.this.audioService.getPlaylist().isSamePlaylist(Audio431128.this.playlist))) {
					queueMatches = false;
				}

				// The stored modes override those of the loaded list.
				Playlist.RepeatMode repeatType = getRepeatMode();
				Playlist.ShuffleMode shuffleType = getShuffleMode();

				Playlist cachedPlaylist = Audio431128_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null) {
					Audio431128.this.playlist = cachedPlaylist;

					Audio431128.this.playlist.repeatMode = repeatType;
					Audio431128.this.playlist.shuffleMode = shuffleType;

					// The service gets the new list here, with the playing track selected in it.
					Audio431128.this.syncServicePlaylist(Audio431128.this.playlist);

					// update list view
					Audio431128.this.refreshList();

					Audio431128.this.updateModeButtons();

			        // A loaded list is saved back at once; an expanded one is not, because
			        // expandPlaylist asked the manager to save after expanding.
			        Audio431128.this.savePlaylist();

					// queueMatches true implies a bound service, so audioService is not null here.
					if (queueMatches) {
						Audio431128.this.audioService.setPlaylist(Audio431128.this.playlist);
						Audio431128.this.audioService.resumePosition = 0;
					}

					Audio431128.this.updatePlayerUi();
					if (Audio431128.this.audioService != null) {
						if (Audio431128.this.isPlaylistPlaying()) {
							if (Audio431128.this.audioService.getState() == AudioService.PlaybackState.Paused) {
								if (Audio431128.this.timeBlinker != null) {
									Audio431128.this.timeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is expanded from the resources.
				Audio431128.this.expandPlaylist();
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean queueMatches = true;
				if (Audio431128.this.audioService == null
						|| (Audio431128.this.audioService.getPlaylist() != null
							&& !Audio431128.this.audioService.getPlaylist().isSamePlaylist(Audio431128.this.playlist))) {
					queueMatches = false;
				}

				Playlist.RepeatMode repeatType = getRepeatMode();
				Playlist.ShuffleMode shuffleType = getShuffleMode();

				Playlist cachedPlaylist = Audio431128_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null) {
					Audio431128.this.playlist = cachedPlaylist;

					Audio431128.this.playlist.repeatMode = repeatType;
					Audio431128.this.playlist.shuffleMode = shuffleType;

					Audio431128.this.syncServicePlaylist(Audio431128.this.playlist);

					// update list view
					Audio431128.this.refreshList();

					Audio431128.this.updateModeButtons();

					if (queueMatches) {
						Audio431128.this.audioService.setPlaylist(Audio431128.this.playlist);
						Audio431128.this.audioService.resumePosition = 0;
					}
				}

				// Progress is hidden even when the manager had no list.
				Audio431128.this.hideRefreshing();
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalnero.lovebird.ngetik.nekek.Audio431128.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status the enum does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only expansion errors stop the refresh progress; load and save
							// errors change nothing on screen.
							Audio431128.this.hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private boolean isCachedFileAvailable(String localFile) {
		// False without a cache service or with an empty name; the path comes from the cache
		// service.
		return this.audioCacheService != null && localFile != null && localFile.length() > 0
				&& new File(this.audioCacheService.getFilePath(localFile)).exists();
	}

	// hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist serviceQueue = this.audioService.getPlaylist();
			if (serviceQueue != null) {
				Playlist.prepare();
				// isIdenticalTo is checked against the this.playlist field, not the argument. Every
				// caller in this class passes that same field.
				if (!serviceQueue.isIdenticalTo(this.playlist)) {
					// A different list in the service is left alone: the method returns before
					// setPlaylist.
					if (!serviceQueue.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// Example: the queue's index 4 points at item X but the service plays Y. Y is
					// then looked up in the loaded list by item, then by URI, and when it is not
					// found the index stays as it was.
					int trackIndex = serviceQueue.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(serviceQueue.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes over the service's current playback state.
				loadedPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service has no queue, which then takes the loaded list.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * Both buttons are set from the stored preferences.
	 */
	private void updateModeButtons() {
		this.updateShuffleButton(getShuffleMode());
		this.updateRepeatButton(getRepeatMode());
	}
}
