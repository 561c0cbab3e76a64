/*
 * Drives Audio431134's context-menu track-info action against the playlist of the AudioService
 * that AppHost binds. One test fakes tags for a bundled asset by naming file descriptors after
 * their offsets. The other points a playlist item at a loopback HTTP server that answers 404 and
 * counts requests. trackInfo picks menu group 6 for a row and polls until an info dialog shows.
 * tearDown resets DataSource, ends the screen and destroys the service.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Track-info jobs that only Audio431134 has. */
@RunWith(RobolectricTestRunner.class)
public class Audio431134Test {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host and freshly
     * started screen.
     */
    private final AppHost host = new AppHost();
    private final ActivityController<Audio431134> controller = host.start(Audio431134.class, null);
    private final Audio431134 activity = controller.get();

    @After
    public void tearDown() {
        DataSource.reset();
        controller.pause().stop().destroy();
        host.audioService.onDestroy();
    }

    /** Tags without a title: the dialog shows the playlist title with the tags. */
    @Test
    public void tagsWithoutTitleShowTheItemTitle() throws Exception {
        // The shadow retriever keys metadata by data source. The transform names each descriptor
        // by its start offset, so the asset's descriptor maps to the same key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + host.app.getAssets().openFd("audio/track1.mp3").getStartOffset());
        // Only the artist is set, so the tags carry no title and the dialog must take it from the
        // playlist item.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lovebird Placeholder");
        Dialog info = trackInfo(0);
        // The default mapping is put back right after the lookup. tearDown also resets DataSource.
        DataSource.setFileDescriptorTransform(ReflectionHelpers.getStaticField(DataSource.class, "DEFAULT_FD_TRANSFORM"));
        assertEquals("Bundled Tone 1", text(info, R.id.title_text));
        assertEquals("Lovebird Placeholder", text(info, R.id.artist_text));
    }

    /** A stream whose status page is missing is remembered: the next lookup shows the title without asking again. */
    @Test
    public void failedStatusPageIsNotAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, which is read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends no body, so every request for the status page fails with 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // Item 3 now points at this server, so the status-page lookup reaches the handler
            // above.
            host.audioService.getPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(3);
                assertEquals("Example Live Stream", text(info, R.id.title_text));
                // With no status, the shoutcast line stays hidden on both lookups.
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                info.dismiss();
            }
            // Two lookups but only one request: the second reuses the failure from the first.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** Picks "track info" (context group 6) for a row and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // The item's id carries the row position, and group 6 selects track info.
        activity.onContextItemSelected(new PopupMenu(activity, null).getMenu().add(6, position, 0, ""));
        // Polls up to 500 times, about 5 s, so the background lookup can finish. A dialog without
        // a title_text view does not count.
        for (int i = 0; i < 500 && !showsInfo(ShadowDialog.getLatestDialog()); i++) {
            host.settle();
            Thread.sleep(10);
        }
        assertTrue(showsInfo(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    private static boolean showsInfo(Dialog dialog) {
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
