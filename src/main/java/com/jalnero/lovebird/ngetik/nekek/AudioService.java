/*
 * A started and bound service that owns one MediaPlayer at a time and drives it from a Playlist.
 * Commands arrive as start intents through onStartCommand or as direct calls from bound screens.
 * play builds a fresh player for each track from an asset descriptor, the shared cache's file or
 * the raw URI, and prepares it asynchronously; the MediaPlayer callbacks then start playback,
 * advance on completion or skip failed tracks. Every state change goes through setState, which
 * moves the service in and out of the foreground and broadcasts the new state. The static instance
 * lets playlist managers' worker threads hand over lists through the main looper.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist through MediaPlayer. Screens bind to it, hand it their playlist and start it with
 * the play, pause, stop, previous and next actions; it reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.jalnero.lovebird.ngetik.nekek.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' hand-over; touched on the main thread only. */
    private static AudioService instance;

    /** Position in ms that the next prepared track starts at; 0 = its start. */
    public int resumePosition;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; every call that needs a prepared
     * player checks it through hasCurrentTrack.
     */
    private boolean prepared;
    /**
     * Whether the current non-asset track was opened from the shared cache's file instead of its
     * URI; isStreaming reads it.
     */
    private boolean fromCache;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean resumePlayback;
    private int playerType;
    /**
     * Tracks that failed in a row since the last successful prepare; failed compares it with the
     * playlist size to stop skipping once every track has been tried.
     */
    private int failures;
    /**
     * getRepeatMode falls back to this value only while no playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Id of a playlist that ACTION_PLAY asked for but that has not been handed over yet; handOver
     * plays pendingTrackIndex when a list with this id arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so a hand-over that runs after destruction finds
        // no service and does nothing.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the service only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type defaults to the last one given and is sent with each state
            // broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // No track chosen yet (-1) plays the first one
            int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is requested only when both extras are present and the id differs from the
            // current list's; otherwise the current playlist plays, and play does nothing when
            // there is none.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here yet: have its manager load it and play once it is handed over
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // The request only starts the load; playback starts later in handOver, on the
                    // main thread, once the list with this id arrives.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // previous() moves the playlist's index; playOrStop then plays that track, or
                // stops when the index is outside the list.
                playOrStop();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);
                playOrStop();
            }
        }
        // If the process is killed, the system doesn't recreate the service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    /** Called on a playlist manager's worker thread with a freshly loaded list. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a playlist manager's worker thread with the expanded list. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Load and expand callbacks arrive on worker threads, so the list is applied on the main
     * looper, the only thread that reads and writes instance and playlist.
     */
    private static void handOver(final Playlist list) {
        if (list == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service == null || list.size() == 0) {
                    return;
                }
                // A list whose id matches the pending request is adopted and its requested track
                // played; any other list replaces the current one only while stopped and only if
                // isSamePlaylist accepts it.
                if (list.id != null && list.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = list;
                    service.play(service.pendingTrackIndex);
                } else if (service.isStopped() && list.isSamePlaylist(service.playlist)) {
                    // Keep the newer copy while nothing plays from the old one
                    service.playlist = list;
                }
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing or preparing a track from the network, not from its cached file. */
    public boolean isStreaming() {
        return !isStopped() && currentItem != null && currentItem.hasShareableUri() && !fromCache;
    }

    public boolean hasCurrentTrack() {
        return player != null && prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // Returns -1 when no track is prepared, so callers never query a player that is still
        // preparing or already released.
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasCurrentTrack()) {
            player.seekTo(ms);
            // Listeners are told the requested position at once, without waiting for the seek to
            // finish.
            broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /** When on, a stopped track keeps its position in resumePosition and plays on from there. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The playlist keeps its own copy, which getRepeatMode reports while a playlist is
            // set.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the playlist's track at index; a paused or preparing track at that index goes on instead. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Items are compared by identity: the item already loaded isn't restarted, a paused one
        // resumes and a playing or preparing one is left alone.
        if (player != null && item == currentItem && !isStopped()) {
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // The index is stored and the old player released before a new one is built, so only one
        // MediaPlayer exists and prepared stays false until onPrepared.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // Screens hear of the new track before preparation, even if preparing later fails.
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist folder: folder "tracks" with uri
                // "a.mp3" opens "tracks/a.mp3", while a null or empty folder opens the uri as it
                // is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A track that the shared cache holds plays from its downloaded file
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // When no map is registered under that name or it doesn't hold the URI, the URI
                // itself becomes the data source.
                fromCache = cache != null && cache.isCached(item.uri);
                player.setDataSource(fromCache ? cache.getFilePath(item.uri) : item.uri);
            }
            // The state is Preparing before prepareAsync, so the notification and listeners show
            // it while onPrepared is pending; any exception during setup goes to failed, which
            // tries the next track.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            failed(e.toString());
        }
    }

    private void playOrStop() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is kept only when resume is on and a track is prepared, and it must be read
        // before releasePlayer discards the player.
        if (resumePlayback && hasCurrentTrack()) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        // stopSelf ends the started state; a bound screen still keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A successful prepare resets the count that failed uses to detect that every track has
        // failed.
        failures = 0;
        // A saved position is used once and then cleared: stopped at 42000 ms, the next prepared
        // track starts at 42000 ms, and resumePosition is 0 again.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist there is nothing to advance to, so playback stops.
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceSource.AUTOMATIC);
        // The same item object means next() kept this track; the existing prepared player is
        // rewound instead of being rebuilt.
        if (playlist.getCurrentItem() == currentItem) {
            // Repeating one track: play it again from its start
            mp.seekTo(0);
            mp.start();
        } else {
            playOrStop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Reports a track that cannot be played and goes on with the next one, until every track has failed. */
    private void failed(String reason) {
        // The player is released first, so hasCurrentTrack is false while the error is reported.
        releasePlayer();
        String message = getString(R.string.unable_to_play, currentItem != null ? currentItem.title : "", reason);
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        int failedIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        // Example with 3 tracks: the first two failures in a row bring failures to 1 and 2 and
        // advance, and the third makes it 3, which isn't below 3, so playback stops.
        if (playlist != null && ++failures < playlist.size()) {
            playlist.next(Playlist.AdvanceSource.AUTOMATIC);
            // If next() left the index where it was, retrying would hit the same failing track, so
            // it falls through to stop.
            if (playlist.getCurrentIndex() != failedIndex) {
                playOrStop();
                return;
            }
        }
        // Reset so the next attempt, after a stop, starts counting from zero.
        failures = 0;
        stop();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Stopped removes the notification, Paused leaves it shown while the service leaves the
        // foreground, and Preparing and Playing post it again with the current now-playing text.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The notification shown while a track plays; it reopens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        // Notification channels exist only on Android O and later; creating one that already
        // exists is allowed, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // The tap target is the activity class that the playlist names, marked with the
        // fromNotification extra; without an owner the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }
}
