/*
 * Tests Playlist's cursor under each repeat and shuffle mode, and PlaylistBuilder's expansion of
 * playlist-file entries fetched over HTTP. The helpers set the cursor, move it once and read it
 * back. In the lists built by tracks, every entry is an asset whose file name also serves as its
 * title and description.
 */
package com.jalnero.lovebird.ngetik.nekek;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count asset tracks named track0.mp3 and up; the same files array is passed as titles
     * and descriptions.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, types).build();
    }

    private static int next(Playlist playlist, int from, Playlist.AdvanceSource source) {
        playlist.setCurrentIndex(from);
        playlist.next(source);
        return playlist.getCurrentIndex();
    }

    private static int previous(Playlist playlist, int from) {
        playlist.setCurrentIndex(from);
        playlist.previous();
        return playlist.getCurrentIndex();
    }

    @Test
    public void theCursorFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        // A new playlist starts at -1, before its first track.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(0, next(playlist, -1, Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, next(playlist, 1, Playlist.AdvanceSource.AUTOMATIC));
        // With repeat off, an automatic advance past the last track ends the play at -1, while a
        // manual one wraps to 0; previous at 0 stays at 0.
        assertEquals(-1, next(playlist, 2, Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, next(playlist, 2, Playlist.AdvanceSource.MANUAL));
        assertEquals(0, previous(playlist, 0));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: automatic next from the last track gives 0 and previous from
        // 0 gives 2.
        assertEquals(0, next(playlist, 2, Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, previous(playlist, 0));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the track on an automatic advance, but a manual next still moves on.
        assertEquals(1, next(playlist, 1, Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, next(playlist, 1, Playlist.AdvanceSource.MANUAL));
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceAndKeepsTheListOrder() {
        Playlist playlist = tracks(10);
        Playlist copy = tracks(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        copy.shuffle();
        // Only playlist is in SHUFFLE mode, and its play order must differ from that of the copy,
        // which was not set to shuffle.
        assertFalse(playlist.hasSameOrder(copy));
        Set<Integer> played = new HashSet<>();
        // Reset to before the first track so the ten advances cover a whole round.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 10; i++) {
            playlist.next(Playlist.AdvanceSource.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        // Ten advances give ten distinct indices, so each track plays exactly once.
        assertEquals(10, played.size());
        playlist.next(Playlist.AdvanceSource.AUTOMATIC);
        // An eleventh advance ends the round at -1 because repeat is off.
        assertEquals(-1, playlist.getCurrentIndex());
        // Shuffling changes only the play order; track 3 is still at list position 3.
        assertEquals("track3.mp3", playlist.getTrackUri(3));
    }

    @Test
    public void playlistFilesExpandInOrderAndAnUnreadableOneFailsTheBuild() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The entries are out of order, and File1 is relative with no Title1, which checks
                // ordering by entry number, resolution against the file's URL and the fallback
                // title.
                byte[] body = ("[playlist]\nNumberOfEntries=2\nFile2=http://example.com/b.mp3?x=1\nTitle2=B\n"
                        + "File1=a.mp3\nVersion=2\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {base + "radio.pls"},
                    new String[] {"Radio"}, new String[] {"d"}, new String[] {"playlist"}).build();
            assertEquals(2, playlist.size());
            // The relative a.mp3 resolves against the directory of the playlist's URL, and with no
            // title in the file it takes the array's title "Radio".
            assertEquals(base + "a.mp3", playlist.getItem(0).uri);
            assertEquals("Radio", playlist.getItem(0).title);
            // The query string survives, and Title2 replaces the array's title.
            assertEquals("http://example.com/b.mp3?x=1", playlist.getItem(1).uri);
            assertEquals("B", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isDownloadable());

            // No context serves /missing.pls, so the server answers with an error status and the
            // whole build returns null instead of a partial list.
            assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {base + "missing.pls"},
                    new String[] {"Radio"}, new String[] {"d"}, new String[] {"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }
}
