/*
 * Checks the caching and playback jobs offered by each screen's row context menu, once per screen
 * class supplied by ScreenJobsTest. Setup marks a Wi-Fi network as connected, starts a local HTTP
 * server that answers .m3u paths with a one-entry playlist and every other path with AUDIO, and
 * points the JVM's HTTP proxy at it so remote track URLs end up there. Each test starts the screen
 * through AppHost, picks menu entries by group id, lets host.settle() run what they start, then
 * checks the cache service, the audio service, the row's cached mark and which groups the menu
 * offers next. The menu is built the way a long press builds it.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs of the screens, each from the started screen's row menu, with the remote
 * tracks served on 127.0.0.1 through a proxy setting. It runs over the screens of ScreenJobsTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Same screens, in the same order and under the same names, as ScreenJobsTest.
        return ScreenJobsTest.screens();
    }

    /**
     * Name under which the cache map is registered; registration is reset in both setup and
     * teardown so each run starts from the same state.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The bytes served for every non-playlist path; the first test compares the cached file with
     * them byte for byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    // Context menu groups: download and play, download, cancel download, play, resume, pause, stop, restart, delete
    private static final int DOWNLOAD_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14, RESUME = 15, PAUSE = 16,
            STOP = 17, RESTART = 18, DELETE = 19;

    private final Class<? extends Activity> screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;
    /**
     * Playlist position of the url track in the started screen, set by start(); it is the row the
     * download tests act on.
     */
    private int url;
    /**
     * The first track file whose type is url in the screen's resource arrays.
     */
    private String uri;

    public CacheJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerMap(CACHE, null);
        host = new AppHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, so jobs that check connectivity go ahead.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The remote files (on example.com) come from this machine: a playlist file, and audio for every other path
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler at the root takes every path: those ending in .m3u get a one-entry playlist,
        // all others AUDIO as audio/mpeg.
        server.createContext("/", exchange -> {
            boolean playlist = exchange.getRequestURI().getPath().endsWith(".m3u");
            byte[] body = playlist ? "#EXTM3U\n#EXTINF:-1,Served One\none.mp3\n".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", playlist ? "audio/x-mpegurl" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Plain HTTP connections in this JVM go through the local server as proxy, so a track's
        // remote URL is answered here whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_files", "array", host.app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_types", "array", host.app.getPackageName()));
        // Throws an index error if the screen has no track of type url; the download tests need
        // one.
        uri = files[Arrays.asList(types).indexOf("url")];
    }

    @After
    public void tearDown() {
        // Proxy properties are JVM-wide, so they are cleared to keep them out of other tests.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.audioService.onDestroy();
        host.cacheService.onDestroy();
        AudioCacheService.registerMap(CACHE, null);
        // Clears the data sources Robolectric's media shadow keeps as static state.
        DataSource.reset();
    }

    @Test
    public void downloadFromRowShowsItCachedAndPlaysTheFile() throws Exception {
        start();
        assertFalse(cachedMark());
        pick(url, DOWNLOAD);
        host.settle();
        // Where the cache service stores this URL's file; its contents must equal what the server
        // sent.
        String path = host.cacheService.getFilePath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cachedMark());
        // groups reports in menu order, not argument order: once cached, the row offers delete and
        // then play, and no download entries.
        assertEquals(Arrays.asList(DELETE, PLAY), groups(url, DOWNLOAD_PLAY, DOWNLOAD, CANCEL, DELETE, PLAY));
        pick(url, PLAY);
        host.settle();
        assertPlayingFrom(path);
    }

    @Test
    public void downloadAndPlayFromRow() {
        start();
        pick(url, DOWNLOAD_PLAY);
        host.settle();
        assertTrue(cachedMark());
        assertPlayingFrom(host.cacheService.getFilePath(uri));
    }

    @Test
    public void cancelAQueuedDownloadFromRow() {
        start();
        // Only queues the download: Robolectric records the started FileDownloader intent without
        // running it, and it is taken next.
        host.cacheService.download(uri);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(Arrays.asList(CANCEL), groups(url, DOWNLOAD_PLAY, DOWNLOAD, CANCEL));
        pick(url, CANCEL);
        // The downloader gets the cancel while the download still waits in its queue
        Intent cancel = shadowOf(host.app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The cancel arrives as a second start command before handleIntent runs the queued
        // download, so the downloader must drop that download without fetching it.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent().destroy();
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getCacheItem(uri).state);
        assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
        assertEquals(Arrays.asList(DOWNLOAD_PLAY, DOWNLOAD), groups(url, DOWNLOAD_PLAY, DOWNLOAD, CANCEL));
    }

    @Test
    public void deleteACachedTrackFromRow() {
        start();
        pick(url, DOWNLOAD);
        host.settle();
        File file = new File(host.cacheService.getFilePath(uri));
        pick(url, DELETE);
        // Deletion completes later, so the test polls through AppHost until the cache no longer
        // lists the URL.
        waitFor(() -> !host.cacheService.isCached(uri));
        assertFalse(file.exists());
        assertFalse(cachedMark());
        assertEquals(Arrays.asList(DOWNLOAD_PLAY, DOWNLOAD), groups(url, DOWNLOAD_PLAY, DOWNLOAD, DELETE));
    }

    @Test
    public void playPauseResumeRestartAndStopFromRow() {
        start();
        int[] all = {PLAY, RESUME, PAUSE, STOP, RESTART};
        // Row 1 rather than the url row; before playing only PLAY is offered.
        assertEquals(Arrays.asList(PLAY), groups(1, all));
        pick(1, PLAY);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        // Only the playing row gets pause, stop and restart; row 0 still offers just play.
        assertEquals(Arrays.asList(PAUSE, STOP, RESTART), groups(1, all));
        assertEquals(Arrays.asList(PLAY), groups(0, all));
        pick(1, PAUSE);
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(Arrays.asList(RESUME, STOP, RESTART), groups(1, all));
        pick(1, RESUME);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // One second of fake clock time; restart must then bring the position back under 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(host.audioService.getCurrentPosition() >= 1000);
        pick(1, RESTART);
        host.settle();
        assertTrue(host.audioService.getCurrentPosition() < 1000);
        pick(1, STOP);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(Arrays.asList(PLAY), groups(1, all));
    }

    @Test
    public void syncClearsAStaleEntryWhoseFileIsGone() {
        // A map claiming the URL is persisted at a path that does not exist, registered before the
        // screen starts so its first sync sees it.
        AudioCacheMap stale = new AudioCacheMap(null);
        stale.setPersisted(uri, true);
        stale.setPath(uri, new File(host.app.getCacheDir(), "gone.mp3").getAbsolutePath());
        AudioCacheService.registerMap(CACHE, stale);
        start();
        // Back on the screen (an expandable list is there only after the first sync)
        controller.pause().stop().restart().resume();
        // The sync must find the file missing and drop the entry.
        waitFor(() -> !host.cacheService.isCached(uri));
        assertFalse(cachedMark());
    }

    // ---------- helpers ----------

    private void start() {
        controller = host.start(screen, null);
        activity = controller.get();
        // Row positions follow the audio service's playlist order, so the url row is found by the
        // track's index there.
        url = host.audioService.getPlaylist().indexOfUri(uri);
    }

    private View row(int position) {
        return host.row(activity, position);
    }

    private boolean cachedMark() {
        return row(url).findViewById(R.id.cached).getVisibility() == View.VISIBLE;
    }

    /** The row's context menu, as a long press opens it. */
    private ContextMenu contextMenu(int position) {
        try {
            // Builds the framework's internal context menu class by reflection, as it is not in
            // the public API; createContextMenu then has the row's listeners fill it as a long
            // press would.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(activity);
            row(position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Those of the given groups that the row's context menu offers, in menu order. */
    private List<Integer> groups(int position, int... wanted) {
        List<Integer> offered = new ArrayList<>();
        ContextMenu menu = contextMenu(position);
        // The outer loop over menu items keeps menu order; each matching item adds its group once.
        for (int i = 0; i < menu.size(); i++) {
            for (int group : wanted) {
                if (menu.getItem(i).getGroupId() == group) {
                    offered.add(group);
                }
            }
        }
        return offered;
    }

    /** Picks the row's context entry of a group; what it starts waits for host.settle(). */
    private void pick(int position, int group) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first item of the group is selected.
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test instead of doing nothing when the menu lacks the group.
        throw new AssertionError("no context entry of group " + group);
    }

    private void assertPlayingFrom(String path) {
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(uri, host.audioService.getCurrentItem().uri);
        // Reads the service's private player field reflectively to see the data source it was
        // given.
        MediaPlayer player = ReflectionHelpers.getField(host.audioService, "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        // Not streaming, together with the local path as data source, shows playback comes from
        // the cached file and not from the URL.
        assertFalse(host.audioService.isStreaming());
    }

    private void waitFor(BooleanSupplier done) {
        host.waitFor(done);
    }
}
