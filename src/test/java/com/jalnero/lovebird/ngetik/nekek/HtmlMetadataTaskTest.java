/*
 * Tests HtmlMetadataTask, which for a stream URL fetches a status page and reports a parsed
 * TrackInfo2 and a status code to its listener. A local server answers /7.html with whatever page
 * and HTTP code the test set last; load builds a stream URL on the same server, runs the task to
 * completion and idles the main looper so the listener callbacks have run before the checks.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlMetadataTaskTest {
    private HttpServer server;
    private String page;
    private int code;

    private TrackInfo2 info;
    private String statusUrl;
    private int status;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /7.html are served while the task is given /;stream.mp3, so the task
        // must derive the status page address from the stream URL.
        server.createContext("/7.html", exchange -> {
            // ISO-8859-1 keeps one byte per character, so the length sent equals the body's byte
            // count.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String load(String body, int httpCode) throws Exception {
        page = body;
        code = httpCode;
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        HtmlMetadataTask task = new HtmlMetadataTask(new HtmlMetadataTask.AudioLoadListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo2 loaded) {
                info = loaded;
            }

            @Override
            public void onStatus(String url, int statusCode) {
                statusUrl = url;
                status = statusCode;
            }
        });
        // get() blocks until the background work ends; the listener callbacks then run on the main
        // looper, idled next.
        task.execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        return stream;
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        // The first six comma-separated numbers fill current listeners, stream status, peak, max,
        // unique listeners and bitrate in that order; the rest, commas included, becomes the title
        // with the entity decoded.
        String stream = load("<html><head></head><body>12,1,40,100,9,128,Band &amp; Singer - Song, Part 2</body></html>", 200);
        assertEquals(stream, statusUrl);
        assertEquals(HtmlMetadataTask.STATUS_OK, status);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Singer - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void reportsAPageThatIsNoStatusPageOrIsMissing() throws Exception {
        String stream = load("<html><body>Welcome to the radio</body></html>", 200);
        assertNull(info);
        assertEquals(stream, statusUrl);
        // A 200 page without the number list gives no TrackInfo2 and status -3; the 404 below
        // gives -1.
        assertEquals(-3, status);

        load("not found", 404);
        assertNull(info);
        assertEquals(-1, status);
    }
}
