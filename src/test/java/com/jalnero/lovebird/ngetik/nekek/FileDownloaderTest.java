/*
 * Tests FileDownloader against a local HTTP server, recording the local broadcasts it sends and
 * the paths the server was asked for. serve answers mp3 paths with AUDIO, html paths with a small
 * page and /missing.mp3 with 404, holding /slow.mp3 until the release latch is counted down so a
 * download can be kept in flight. Each test creates the service with a first download intent,
 * feeds further start commands straight to onStartCommand, then runs the main looper through
 * idleUntil until the expected broadcasts or stop id show up.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefixes for extra names and for FileDownloader's actions and broadcasts; the service's
     * names must match them.
     */
    static final String EXTRA = "com.jalnero.lovebird.ngetik.nekek.extra.";
    static final String FD = "com.jalnero.lovebird.ngetik.nekek.FileDownloader.";
    /**
     * 100000 bytes, filled below with the low byte of each index, so a truncated or reordered file
     * would differ.
     */
    static final byte[] AUDIO = new byte[100000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    /**
     * Serves *.mp3 as audio (/slow.mp3 once release is counted down), *.html
     * as a page and /missing.mp3 as not found; records each requested path.
     */
    static HttpServer serve(final List<String> requested, final CountDownLatch release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be answered while /slow.mp3 is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The caller's list must be synchronized, as handler threads add to it while the test
            // thread reads it.
            requested.add(path);
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            try {
                // Other paths wait zero seconds and pass at once; /slow.mp3 waits up to 10 s for
                // countDown.
                release.await(path.equals("/slow.mp3") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static BroadcastReceiver record(final List<Intent> received, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // Broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    static List<String> uris(List<Intent> received, String action) {
        List<String> uris = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the order of received, so URIs come out in broadcast order.
            if (intent.getAction().equals(action)) {
                uris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }
        return uris;
    }

    /**
     * Runs the main looper, where local broadcasts arrive, until done.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Fails with an assertion after about 10 s; sleeping between checks lets the download
        // threads make progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Count 1, so /slow.mp3 stays blocked until a test or teardown counts down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private BroadcastReceiver receiver;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws IOException {
        server = serve(requested, release);
        receiver = record(received, FD + "broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    }

    @After
    public void tearDown() {
        // Frees a still-held /slow.mp3 handler before the service and server are shut down.
        release.countDown();
        // Every test must have set controller before teardown runs.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private Intent download(String path, File target) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(server, path))
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private Intent cancel(String path) {
        return new Intent(FD + "action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(server, path));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndSkipsAQueuedOne() throws Exception {
        File running = new File(app.getCacheDir(), "running.mp3");
        File queued = new File(app.getCacheDir(), "queued.mp3");
        controller = Robolectric.buildService(FileDownloader.class, download("/slow.mp3", running)).create().startCommand(0, 1);
        FileDownloader downloader = controller.get();
        // Waits until the slow request has reached the server, so that download is running before
        // more commands arrive.
        idleUntil(() -> requested.contains("/slow.mp3"));
        // Start id 2 is queued behind the running download, then both are cancelled, the queued
        // one first.
        downloader.onStartCommand(download("/track.mp3", queued), 0, 2);
        downloader.onStartCommand(cancel("/track.mp3"), 0, 3);
        downloader.onStartCommand(cancel("/slow.mp3"), 0, 4);
        // Lets the held response go out; the test expects the cancel to win over completion.
        release.countDown();
        // Stop id 4 belongs to the last command, so the service has handled everything; a final
        // idle delivers the remaining broadcasts.
        idleUntil(() -> shadowOf(downloader).getStopSelfId() == 4);
        shadowOf(Looper.getMainLooper()).idle();

        // The running download's cancellation is broadcast before the queued one's.
        assertEquals(Arrays.asList(url(server, "/slow.mp3"), url(server, "/track.mp3")),
                uris(received, FD + "broadcast.CANCELLED"));
        assertEquals(Arrays.asList(url(server, "/slow.mp3")), uris(received, FD + "broadcast.DOWNLOADING"));
        assertEquals(0, uris(received, FD + "broadcast.DOWNLOADED").size() + uris(received, FD + "broadcast.ERROR").size());
        // The queued track was never requested from the server.
        assertEquals(Arrays.asList("/slow.mp3"), requested);
        assertFalse(running.exists() || queued.exists());
    }

    @Test
    public void badRequestOrRefusedContentBroadcastsError() throws Exception {
        File page = new File(app.getCacheDir(), "page.html");
        // Same download with TO_PATH removed, expected to fail as invalid parameters.
        Intent noTarget = download("/track.mp3", page).putExtra(EXTRA + "TO_PATH", (String) null);
        controller = Robolectric.buildService(FileDownloader.class, noTarget).create().startCommand(0, 1);
        controller.get().onStartCommand(download("/page.html", page), 0, 2);
        // Both start commands end in ERROR: one for the missing target, one for the page's refused
        // content type.
        idleUntil(() -> uris(received, FD + "broadcast.ERROR").size() == 2);

        // The very first broadcast must be the parameter error, so nothing was broadcast for that
        // intent before it.
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(received.get(received.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());
    }
}
