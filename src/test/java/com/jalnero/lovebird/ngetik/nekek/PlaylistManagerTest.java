/*
 * Tests the playlist manager services by starting them with action intents and waiting for the
 * local broadcasts they send back once their work is done. A loopback HTTP server serves an M3U
 * file in two chunks and, for paths containing "slow", holds the second chunk until the test
 * releases it, so both a finished and a cancelled expansion can be driven. One receiver registered
 * before each test collects every manager's broadcasts into a shared list, and await consumes that
 * list. State also passes through the managers' static current playlist and through the static
 * arrays that TestManager serves as resources, so both must be set before a service is started.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the action and broadcast names of manager 431123; the other managers' names come
     * from replacing "431123" with their number. EXTRA has no manager number, so every manager
     * reads the same extra keys.
     */
    private static final String PM = "com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.";
    private static final String EXTRA = "com.jalnero.lovebird.ngetik.nekek.PlaylistManager.extra.";
    private static final String FILE = "Audio431123_playlist.json";
    /**
     * Numbers of all managers, used both to register for their broadcasts and to run the
     * per-manager tests.
     */
    private static final String[] MANAGERS = {"431123", "431128", "431132", "431134", "431138", "431146", "431148"};

    /** The four track arrays a screen would name by resource id 1 to 4 (no screen's arrays name a playlist file). */
    static String[][] arrays;

    /** The manager with the test's track arrays as its resources. */
    public static class TestManager extends Audio431123_PlaylistManager {
        /**
         * Each call wraps the real assets, metrics and configuration in a Resources whose
         * getStringArray answers only ids 1 to 4, so the test can pass those small ids as resource
         * extras. Any other id indexes outside arrays and throws.
         */
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Maps id 1 to arrays[0] (the files) and id 4 to arrays[3] (the types).
                    return arrays[id - 1];
                }
            };
        }
    }

    /**
     * Filled by the receiver and emptied by await, which removes each match and everything
     * received before it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down once the server has flushed the first entry, so the cancel test knows an
     * expansion is in the middle of its read.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow response's second chunk; the cancel test and tearDown both count it down so
     * the handler never sits out its ten-second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serveAPlaylistFile() throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves both as the playlist location and as the prefix of the absolute second entry, so
        // the expected URIs can be built from it.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A length of 0 makes the server send a chunked body of unknown length, which lets
                // the first entry reach the client before the rest is written.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // The first entry is relative; the expected result shows it resolved against the
                // playlist's own URL as base + "one.mp3".
                out.write(("#EXTM3U\n#EXTINF:3,Remote One\none.mp3\n").getBytes("UTF-8"));
                out.flush();
                // Counted after the flush, so the client can already hold the first chunk when the
                // test reacts.
                requested.countDown();
                try {
                    // Only paths containing "slow" wait, and for at most ten seconds.
                    if (exchange.getRequestURI().getPath().contains("slow")) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The second entry is absolute, so it stays as written after expansion.
                out.write(("#EXTINF:3,Remote Two\n" + base + "two.mp3\n").getBytes("UTF-8"));
                out.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every broadcast action of every manager goes into one filter, so the per-manager tests
        // can await broadcasts from managers other than 431123.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            for (String nn : MANAGERS) {
                filter.addAction(PM.replace("431123", nn) + "broadcast." + action);
            }
        }
        // An intent matches a filter only if every one of its categories is in the filter, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Releases a handler that may still be waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Runs create and a single onStartCommand with start id 1, then returns the controller so a
     * test can send a later command (the cancel uses start id 2) to the same instance.
     */
    private ServiceController<TestManager> start(String action, Intent extras) {
        Intent intent = new Intent(PM + "action." + action, null, RuntimeEnvironment.getApplication(), TestManager.class)
                .putExtras(extras);
        ServiceController<TestManager> controller = Robolectric.buildService(TestManager.class, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Waits for the manager's worker thread to broadcast the result. */
    private Intent await(String broadcast) throws InterruptedException {
        return await(PM, broadcast);
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps (about ten seconds). Each pass idles the main
     * looper so that posted broadcasts get delivered, then scans for the full action name built
     * from prefix.
     */
    private Intent await(String prefix, String broadcast) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if ((prefix + "broadcast." + broadcast).equals(intent.getAction())) {
                    // Drops the match and everything before it. With [SAVED, EXPANDED] in the
                    // list, awaiting EXPANDED empties the list, so a later await for SAVED then
                    // needs a new broadcast.
                    broadcasts.subList(0, broadcasts.indexOf(intent) + 1).clear();
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " in " + broadcasts);
    }

    /**
     * Gives the id followed by one "|TYPE uri title" part per item, for example "id|ASSET
     * track1.mp3 Tone 1", so that two playlists compare as one string.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append('|').append(item.type).append(' ').append(item.uri).append(' ').append(item.title);
        }
        return text.toString();
    }

    /**
     * Sets up three tracks whose second entry is a playlist file on the local server, installs an
     * empty playlist with a fixed id as the manager's current one, and starts EXPAND with resource
     * ids 1 to 4 and saving on. arrays has to be set before start, because the service reads it
     * through getResources.
     */
    private ServiceController<TestManager> expandAShell(String playlistFile) {
        arrays = new String[][] {{"track1.mp3", base + playlistFile, "http://example.com/audio/track4.mp3"},
                {"Tone 1", "Remote list", "Tone 4"}, {"", "", ""}, {"asset", "playlist", "url"}};
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        shell.id = "Audio431123/playlist_858201_671315_431123";
        // Set before the service starts, so the worker expands this shell and keeps its id.
        Audio431123_PlaylistManager.setCurrentPlaylist(shell.build());
        return start("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandsSavesAndLoadsBackAPlaylist() throws Exception {
        expandAShell("list.m3u");
        await("PLAYLIST_EXPANDED");
        Playlist expanded = Audio431123_PlaylistManager.getCurrentPlaylist();
        // The playlist row is replaced in place by its two remote tracks, with titles taken from
        // the file, between the asset and the URL track that came from the arrays.
        assertEquals("Audio431123/playlist_858201_671315_431123|ASSET track1.mp3 Tone 1|URL " + base + "one.mp3 Remote One|URL "
                + base + "two.mp3 Remote Two|URL http://example.com/audio/track4.mp3 Tone 4", describe(expanded));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Once the save has finished, the status kept by the manager is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio431123_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Cleared so that the LOAD below has to rebuild the playlist from the saved file.
        Audio431123_PlaylistManager.setCurrentPlaylist(null);
        // A max age of one day (86400000 ms) covers a file that was just written, so the status is
        // FRESH.
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(expanded.id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(describe(expanded), describe(Audio431123_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio431123_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Moving the cursor before SAVE checks that the current index is stored in the file.
        Audio431123_PlaylistManager.getCurrentPlaylist().setCurrentIndex(2);
        start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        // Sleeping 5 ms makes the file older than the 1 ms max age of the next LOAD, which then
        // reports STALE.
        Thread.sleep(5);
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 still loads the file, and the index saved above comes back.
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        await("PLAYLIST_LOADED");
        assertEquals(2, Audio431123_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        // With no file and no max age given, the load reports NOT_FOUND.
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // The "slow" path holds the second chunk, so the expansion cannot finish on its own.
        ServiceController<TestManager> manager = expandAShell("slow.m3u");
        // Waits until the first chunk is out, so the cancel lands in the middle of the read.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Sent to the same service instance as a second start command.
        manager.withIntent(new Intent(PM + "action.CANCEL", null, RuntimeEnvironment.getApplication(), TestManager.class))
                .startCommand(0, 2);
        // Lets the read finish so the worker can act on the cancellation.
        release.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion leaves the shell with no tracks rather than with part of a list.
        assertEquals(0, Audio431123_PlaylistManager.getCurrentPlaylist().size());
    }

    /**
     * Every manager is given the real 431123 arrays and the audio service's own playlist as its
     * current one. After expanding, the service's playlist must hold as many tracks as the file
     * array has entries.
     */
    @Test
    public void everyManagerHandsTheExpandedListToTheAudioService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        int tracks = context.getResources().getStringArray(R.array.Audio431123_track_files).length;
        for (String nn : MANAGERS) {
            String prefix = PM.replace("431123", nn);
            Class<? extends android.app.Service> manager = Class.forName("com.jalnero.lovebird.ngetik.nekek.Audio" + nn
                    + "_PlaylistManager").asSubclass(android.app.Service.class);
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
            shell.id = "shell" + nn;
            service.setPlaylist(shell.build());
            // Looked up by reflection because each manager is a different class found by name;
            // setAccessible lets the call through whatever the method's access modifier is.
            Method setCurrentPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrentPlaylist.setAccessible(true);
            // Static call with a null receiver; passing the service's own playlist object is what
            // lets the size check below read the manager's result through the service.
            setCurrentPlaylist.invoke(null, service.getPlaylist());
            Intent expand = new Intent(prefix + "action.EXPAND").setClass(context, manager)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio431123_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio431123_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio431123_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio431123_track_types);
            Robolectric.buildService(manager, expand).create().startCommand(0, 1);
            await(prefix, "PLAYLIST_EXPANDED");
            // Runs anything posted to the main looper after the broadcast before the size is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The manager number is the failure message, so a failing assertion names the manager.
            assertEquals(nn, tracks, service.getPlaylist().size());
        }
    }

    @Test
    public void theOtherManagersReportFilesTheyCannotLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A JSON file that holds only a timestamp and no playlist, written to the app's private
        // files.
        OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        out.close();
        for (String nn : MANAGERS) {
            String prefix = PM.replace("431123", nn);
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json")
                    .setClassName(context, "com.jalnero.lovebird.ngetik.nekek.Audio" + nn + "_PlaylistManager");
            // The service class is taken from the component name set on the intent, so one line
            // builds any manager.
            Robolectric.buildService(Class.forName(load.getComponent().getClassName()).asSubclass(android.app.Service.class),
                    load).create().startCommand(0, 1);
            assertEquals(nn, "NOT_FOUND", await(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
        // A file that holds no playlist is never taken as a fresh one
        Intent load = new Intent(PM.replace("431123", "431132") + "action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        Robolectric.buildService(Audio431132_PlaylistManager.class, load).create().startCommand(0, 1);
        // With max age 0 an age check cannot reject the file, so the status must come from the
        // file having no playlist.
        assertNotEquals("FRESH", await(PM.replace("431123", "431132"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }
}
