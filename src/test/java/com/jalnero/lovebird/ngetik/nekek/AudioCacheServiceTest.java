/*
 * Tests AudioCacheService against an HTTP server from FileDownloaderTest, which records requested
 * paths and is given the release latch. setUp clears the LocalBroadcastManager singleton, records
 * the cache broadcasts, reports a connected Wi-Fi network and creates the service without starting
 * it. await polls through FileDownloaderTest.idleUntil and runs started services by hand before
 * each check, one instance per class, so work passed on by startService keeps going. tearDown
 * releases the latch, destroys every service, unregisters the receiver, stops the server and
 * clears the registered maps for each index name.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static com.jalnero.lovebird.ngetik.nekek.FileDownloaderTest.AUDIO;
import static com.jalnero.lovebird.ngetik.nekek.FileDownloaderTest.uris;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache broadcast actions. count appends a name such as DOWNLOADED or SAVED to
     * it.
     */
    private static final String BROADCAST = "com.jalnero.lovebird.ngetik.nekek.AudioCache.broadcast.";
    private static final String INDEX = "audio_cache.dat";
    /**
     * The index of a single screen, which mergeAndDelete folds into the current cache.
     */
    private static final String SCREEN_INDEX = "Audio431123_cache.dat";
    private static final String OTHER_INDEX = "other_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's thread adds paths while the test thread reads them.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Handed to the server. Counting it down in tearDown leaves nothing waiting on it once a test
     * ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per started service class name, kept in start order, so each class is created
     * once and all are destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> started = new LinkedHashMap<>();
    private HttpServer server;
    private BroadcastReceiver receiver;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private PendingIntent play;
    /**
     * Grows with every start that runStartedServices handles, so each start has a distinct id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // LocalBroadcastManager is a process-wide singleton: drop an earlier test's one, with the cache services of its screens
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = FileDownloaderTest.serve(requested, release);
        // Records every intent of these seven actions under BROADCAST, for count and uris to read.
        receiver = FileDownloaderTest.record(received, BROADCAST,
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR");
        setWifi(true);
        // The autoplay target. Sending it shows up as a test.PLAY broadcast, which the tests look
        // for.
        play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        // Only created. Each test drives onStartCommand itself through withIntent and
        // startCommand, or calls service methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Counted down first, so nothing is still waiting on the latch when the services are
        // destroyed.
        release.countDown();
        for (ServiceController<? extends Service> helper : started.values()) {
            helper.destroy();
        }
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        for (String name : new String[]{INDEX, SCREEN_INDEX, OTHER_INDEX}) {
            // registerMap is static, so each index name is set back to null for the next test.
            AudioCacheService.registerMap(name, null);
        }
    }

    private void setWifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; otherwise the active network is a connected
        // Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private String url(String path) {
        return FileDownloaderTest.url(server, path);
    }

    /**
     * Starts the services that were asked for, as the system would: one
     * instance a class, each start intent to its onStartCommand.
     */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue, including starts made by the services being run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> helper = started.get(name);
            if (helper == null) {
                try {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.put(name, helper);
            }
            // Creation happens only once per class; every later start goes straight to
            // onStartCommand with the next id.
            helper.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Started services are run before each check, so an intent sent to a helper service is
        // handled while waiting.
        FileDownloaderTest.idleUntil(() -> {
            runStartedServices();
            return done.getAsBoolean();
        });
    }

    private int count(String action) {
        // The number of recorded intents with that action.
        return uris(received, BROADCAST + action).size();
    }

    private Intent intent(String action, String uri) {
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * A file in the cache directory that the active cache holds for uri.
     */
    private File cachedFile(String uri) throws IOException {
        // newFilePath gives a path in the active cache directory. setPath and setPersisted then
        // mark the file as cached without any download.
        File file = new File(service.cacheMap.newFilePath(uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AUDIO);
        }
        service.cacheMap.setPath(uri, file.getPath());
        service.setPersisted(uri, true);
        return file;
    }

    /**
     * One download succeeds and is checked on disk. A second, for a path the server does not
     * serve, must end in ERROR with the foreground and its notification gone.
     */
    @Test
    public void downloadIntentCachesTheFileAndSavesTheIndexAndAMissingUrlEndsInError() throws Exception {
        String uri = url("/track.mp3");
        service.setCurrentCache(INDEX);
        controller.withIntent(intent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 1);
        // Waiting for SAVED rather than DOWNLOADED ensures the index file is written before it is
        // loaded below.
        await(() -> count("SAVED") == 1);

        File file = new File(service.getFilePath(uri));
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Loaded from disk, so the state and cached flag are those of the written index.
        CacheItem saved = AudioCacheLoader.load(app, INDEX).getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.cached);
        assertEquals(Collections.singletonList(uri), uris(received, BROADCAST + "DOWNLOADING"));
        assertEquals(Collections.singletonList(uri), uris(received, BROADCAST + "DOWNLOADED"));

        // The count is taken first, so the wait below passes only on a new ERROR.
        int errors = count("ERROR");
        String missing = url("/missing.mp3");
        controller.withIntent(intent(AudioCacheService.ACTION_DOWNLOAD, missing)).startCommand(0, 2);
        await(() -> count("ERROR") > errors);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    /**
     * The first save-if-changed starts with QUEUED set. ERROR is set 2 ms later, while that save
     * may still be running, and must leave the map marked as changed so the second save-if-changed
     * writes it.
     */
    @Test
    public void aChangeMadeWhileTheIndexSavesIsWrittenByTheNextSaveIfChanged() throws Exception {
        String uri = url("/track.mp3");
        // An empty index is written first, so setCurrentCache has a file to load and sends LOADED.
        AudioCacheSaver.save(app, INDEX, new AudioCacheMap(null));
        service.setCurrentCache(INDEX);
        await(() -> count("LOADED") == 1);
        Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        service.setState(uri, CacheItem.CacheState.QUEUED);
        controller.withIntent(saveIfChanged).startCommand(0, 1);
        Thread.sleep(2);
        service.setState(uri, CacheItem.CacheState.ERROR);
        await(() -> count("SAVED") == 1);
        controller.withIntent(saveIfChanged).startCommand(0, 2);
        await(() -> count("SAVED") == 2);

        // The index on disk holds ERROR, the later change.
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.load(app, INDEX).getItem(uri).state);
    }

    /**
     * After deletion, both the file and the cached flag must be gone.
     */
    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("/track.mp3");
        File file = cachedFile(uri);
        controller.withIntent(intent(AudioCacheService.ACTION_DELETE, uri)).startCommand(0, 1);
        await(() -> count("DELETED") == 1);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    /**
     * EXTRA_OVERWRITE forces a new download of a uri that is already cached. The old file must be
     * deleted, with one DELETED broadcast, and the new content written.
     */
    @Test
    public void overwritingDownloadEvictsTheOldFile() throws Exception {
        String uri = url("/track.mp3");
        File old = cachedFile(uri);
        controller.withIntent(intent(AudioCacheService.ACTION_DOWNLOAD, uri)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, true)).startCommand(0, 1);
        await(() -> count("DOWNLOADED") == 1);

        assertFalse(old.exists());
        assertEquals(Collections.singletonList(uri), uris(received, BROADCAST + "DELETED"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    /**
     * A cached uri with autoplay answers ALREADY_IN_CACHE and sends the PendingIntent at once. A
     * refused download must post no foreground notification and start no service.
     */
    @Test
    public void earlyReturnsSendTheAutoplayIntentAndLeaveNoForegroundNotification() throws Exception {
        String uri = url("/track.mp3");
        cachedFile(uri);
        controller.withIntent(intent(AudioCacheService.ACTION_DOWNLOAD, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play)).startCommand(0, 1);
        await(() -> count("ALREADY_IN_CACHE") == 1);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // With no active network, download refuses and returns false.
        setWifi(false);
        assertFalse(service.download(url("/other.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A second request for a uri that is already downloading, with play as its PendingIntent, is
     * accepted. play is broadcast once that download finishes.
     */
    @Test
    public void autoplayRequestForAPendingUriIsSentWhenItIsDownloaded() throws Exception {
        String uri = url("/track.mp3");
        assertTrue(service.download(uri));
        assertTrue(service.enqueueDownload(uri, false, true, play));
        await(() -> count("DOWNLOADED") == 1);

        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelDownloadStopsTheFetchAndTheForeground() throws Exception {
        String uri = url("/slow.mp3");
        service.download(uri);
        // Waits until the server has the request, so the cancel hits a fetch already under way.
        // The latch is released only after the cancel.
        await(() -> requested.contains("/slow.mp3"));
        service.cancelDownload(uri);
        await(() -> shadowOf(service).isForegroundStopped());
        release.countDown();

        // The item must be CANCELLED, and no DOWNLOADED broadcast may have been sent.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertEquals(0, count("DOWNLOADED"));
    }

    /**
     * Starts the service's own /slow.mp3 download and marks foreign QUEUED. It then runs a
     * FileDownloader directly, naming OTHER_INDEX. The result must be recorded in that index with
     * the target path, and the service must stay in the foreground.
     */
    @Test
    public void downloadForAnotherCacheIsCountedAndRecordedInItsIndex() throws Exception {
        service.setCurrentCache(INDEX);
        service.download(url("/slow.mp3"));
        String foreign = url("/track.mp3");
        service.setState(foreign, CacheItem.CacheState.QUEUED);
        File target = new File(app.getCacheDir(), "foreign.mp3");
        Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, foreign)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloaderTest.EXTRA + "AUDIO_CACHE_FILENAME", OTHER_INDEX)).create().startCommand(0, 1);
        await(() -> count("DOWNLOADED") == 2);

        assertFalse(shadowOf(service).isForegroundStopped());
        CacheItem recorded = AudioCacheLoader.load(app, OTHER_INDEX).getItem(foreign);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
        assertEquals(target.getPath(), recorded.fileName);
    }

    /**
     * An index saved before setCurrentCache must be loaded into the service's map with its path,
     * persisted flag and position. LOADED marks when loading is done.
     */
    @Test
    public void savedIndexIsLoadedWhenItBecomesTheCurrentCache() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheMap index = new AudioCacheMap(null);
        index.setPath(uri, "/data/track.mp3");
        index.setPersisted(uri, true);
        index.setPosition(uri, 1234);
        AudioCacheSaver.save(app, INDEX, index);
        service.setCurrentCache(INDEX);
        await(() -> count("LOADED") == 1);

        assertTrue(service.isCached(uri));
        assertEquals("/data/track.mp3", service.getFilePath(uri));
        assertEquals(1234, service.getCacheItem(uri).position);
    }

    /**
     * The screen index marks uri as persisted while the current cache holds it as NONE.
     * mergeAndDelete must carry the flag over and delete the screen file.
     */
    @Test
    public void screenCacheFileIsMergedIntoTheCurrentCacheAndDeleted() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheMap screenIndex = new AudioCacheMap(null);
        screenIndex.setPersisted(uri, true);
        AudioCacheSaver.save(app, SCREEN_INDEX, screenIndex);
        File screenFile = app.getFileStreamPath(SCREEN_INDEX);
        service.setCurrentCache(INDEX);
        service.setState(uri, CacheItem.CacheState.NONE);
        service.mergeAndDelete(SCREEN_INDEX);
        await(() -> count("LOADED") == 1 && !screenFile.exists());

        assertTrue(service.isCached(uri));
        // A second merge, once the file is gone, starts no service.
        service.mergeAndDelete(SCREEN_INDEX);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
