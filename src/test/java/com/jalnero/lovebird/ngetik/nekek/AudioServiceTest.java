/*
 * Drives AudioService the way a bound screen does and checks it through the local broadcasts it
 * sends and its public getters. Setup makes Robolectric's media player treat every source as a
 * 3000 ms track, registers one receiver that records every broadcast into a list, then creates the
 * service and takes the instance out of the binder. Commands go in as start intents through send,
 * which idles the main looper afterwards so posted work and broadcasts land before the assertions.
 * play advances fake time so tracks run, and last picks the newest recorded broadcast of an
 * action.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix joined to action, extra and broadcast names below; the service's own names
     * must match these strings exactly.
     */
    private static final String P = "com.jalnero.lovebird.ngetik.nekek.";
    /**
     * Filled by the receiver registered in setup, in delivery order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindAsAScreenDoes() {
        // The host's decoder: every source it is given is a 3 s track
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 3000 ms and no preparation delay, so the player is ready once the
                // looper idles; the track-end timings in the tests below rely on this length.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Broadcasts that carry the default category still match this filter, which lists every
        // broadcast the tests inspect.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager is a process-wide singleton: drop an earlier test's one, with the receivers of its screens
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The same start intent is used both to create and to bind; PLAYER_TYPE 0 is passed as it
        // stands.
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        IBinder binder = controller.get().onBind(start);
        // Tests call the service through this instance, the one the binder hands out, rather than
        // through controller.get().
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    private Playlist playlist(String... assets) {
        String[] types = new String[assets.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder("Audio431123/test", "Test").addTracks(assets, assets, assets, types).build();
    }

    /**
     * A negative trackIndex sends the action with no extras, as next, pause and stop need;
     * otherwise it adds the index and PLAYER_TYPE 0.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Without idling, broadcasts and anything the service posts to the main looper would not
        // have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Walks backwards so the newest broadcast of that action wins; returns null when none was
        // recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private void play(Duration time) {
        // Advances the fake clock; the position assertions rely on the shadow player's playback
        // following it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void controlsPlayPauseResumeSeekNextAndStop() {
        Playlist list = playlist("track1.mp3", "track2.mp3", "track3.mp3");
        service.setPlaylist(list);
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("track1.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Matches the 3000 ms that setup gives every source.
        assertEquals(3000, service.getDuration());

        send(service.getNextAction(), -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        play(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Taken after one second of play on the second track; the extra second below passes while
        // paused and must not move it.
        int paused = service.getCurrentPosition();
        play(Duration.ofMillis(1000));
        // Play with the current index resumes instead of restarting, so the position is still the
        // paused one.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getCurrentPosition());

        service.seekTo(2500);
        // A zero idle only runs what is already queued, which delivers the POSITION_CHANGED
        // broadcast from the seek.
        play(Duration.ZERO);
        assertEquals(2500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(2500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void trackEndsFollowTheRepeatAndShuffleModes() {
        Playlist list = playlist("track1.mp3", "track2.mp3", "track3.mp3");
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // 3100 ms is past the 3000 ms end; with ONE_TRACK the same item starts again, so its
        // position is back under 1000.
        play(Duration.ofMillis(3100));
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);

        // Shuffled, the end of a track moves on in the playlist's play order
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int second;
        // Reshuffles until the item played after index 0 is not index 1, so the final check cannot
        // pass by plain sequential order; this probe moves the playlist's current index, which the
        // stop and play below reset.
        do {
            list.shuffle();
            list.setCurrentIndex(0);
            list.next(Playlist.AdvanceSource.AUTOMATIC);
            second = list.getCurrentIndex();
        } while (second == 1);
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 0);
        // Exactly the 3000 ms length, enough to reach the track's end on the fake clock.
        play(Duration.ofMillis(3000));
        assertSame(list.getItem(second), service.getCurrentItem());
    }

    @Test
    public void aTrackThatFailsToOpenIsReportedAndPlaybackGoesOn() {
        Playlist list = playlist("missing.mp3", "track2.mp3");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // The error text must name the failing track, and the service moves on to the next item
        // instead of stopping.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.mp3"));
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistsHandedOverByTheManagersReachTheService() {
        Playlist old = playlist("track1.mp3");
        service.setPlaylist(old);
        Playlist fresh = playlist("track1.mp3", "track2.mp3");
        // Static entry point that reaches the service bound in setup; the looper is idled before
        // the new list is checked.
        AudioService.onPlaylistLoaded(fresh);
        play(Duration.ZERO);
        assertSame(fresh, service.getPlaylist());

        // A cached track's play request for a list the service lacks has its manager load it first
        Intent load = Audio431123_PlaylistManager.createLoadIntent(service, "Audio431123_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
        // PLAYLIST_ID differs from the loaded list's id, so the test expects the service to stay
        // stopped and fire the pending intent, starting the manager's load intent.
        controller.withIntent(intent).startCommand(0, 2);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        Playlist other = playlist("track2.mp3", "track3.mp3");
        // Matching the requested id is what lets this load complete the waiting request, playing
        // index 1 of this list.
        other.id = "other";
        AudioService.onPlaylistLoaded(other);
        play(Duration.ZERO);
        assertSame(other.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
