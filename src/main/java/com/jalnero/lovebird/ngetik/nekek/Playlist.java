/*
 * Holds an ordered list of AudioItems with a cursor (currentIndex, -1 for none). next and previous
 * move that cursor either in list order or through a shuffled permutation of indices, applying the
 * repeat rules at the ends. PlaylistBuilder turns parallel resource arrays into a playlist,
 * fetching and expanding remote .m3u and .pls files on the calling thread. PlaylistStore writes a
 * playlist as JSON to private app storage and reads it back. Both expose volatile flags so that
 * another thread can watch progress or cancel, and the shuffle order is never saved.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor and the shuffle and repeat modes that move it. Shared by the screens, their
 * playlist managers and AudioService; made by PlaylistBuilder and read back from a file by PlaylistStore.
 */
public class Playlist {

    /**
     * On an automatic advance, OFF stops after the last track and ONE_TRACK keeps the cursor on
     * the finished track; ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: a user's request, or the end of a track. */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /**
     * isSamePlaylist compares playlists by this value alone.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistStore does not write this field, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Saved and restored by PlaylistStore; a file without a folder key loads it as null rather
     * than audio.
     */
    public String folder = "audio";

    /**
     * Never replaced. PlaylistBuilder and PlaylistStore each pass in a list of their own, so a
     * builder's later changes do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /** Play order of the item indices while shuffling; null until shuffle() is first called. */
    private int[] order;
    /**
     * -1 means there is no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * Private, so instances come only from PlaylistBuilder.build and PlaylistStore.load.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when the track list must be built by the playlist manager (EXPAND), that is when a track type names
     * a remote playlist file.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Matches only the exact, case-sensitive string playlist among the track types.
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains("playlist");
    }

    /** Called before a screen syncs its list with the service's; nothing needs preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Compares references, so two playlists with equal contents are not identical.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both have a null order and so count as having the
        // same order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order; the list itself keeps its order. */
    public void shuffle() {
        // Collections.shuffle permutes the indices 0..size-1. The cursor does not move, so the
        // current track stays current but sits at a new place in play order. An empty list gives
        // an empty order.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check; after an invalid index, getCurrentItem returns null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that matches by isSameTrack, or -1 when none does.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null uri match the first item whose uri is also null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor back in play order; before the first track it wraps only when repeating all tracks. */
    public void previous() {
        // Trace in list order with 3 tracks: at index 0 the step is -1, so ALL_TRACKS moves to 2
        // and the other modes stay at 0. With no current track (-1) the step is -2, and the same
        // rule applies.
        int step = playPosition() - 1;
        if (step < 0) {
            step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(step);
    }

    /**
     * Moves the cursor on in play order. At a track's end (AUTOMATIC) repeating one track stays on it, and after
     * the last track the cursor becomes -1 unless all tracks repeat; a user's request wraps to the first track.
     */
    public void next(AdvanceSource source) {
        // A finished track replays under ONE_TRACK only when the cursor is on a real track; a
        // manual move ignores ONE_TRACK.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track, the move starts at the first play position.
        int step = isValidIndex(currentIndex) ? playPosition() + 1 : 0;
        if (step >= items.size()) {
            // Trace with 3 tracks in list order at index 2: step 3 is past the end. MANUAL or
            // ALL_TRACKS gives 0, while AUTOMATIC under OFF gives -1, so indexAt returns -1 and
            // there is no current track.
            step = (source == AdvanceSource.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = indexAt(step);
    }

    private int playPosition() {
        // Maps the cursor to its place in play order: its slot in order while shuffling, otherwise
        // the index itself. In shuffle mode with order still null, the list index is used.
        // Example: order [2,0,1] with currentIndex 0 gives position 1.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
            // The cursor is not in order, as when it is -1; previous then steps to -2 and wraps or
            // clamps.
            return -1;
        }
        return currentIndex;
    }

    private int indexAt(int step) {
        // Positions outside the list map to -1, the no-track cursor, so an empty list always gives
        // -1.
        if (step < 0 || step >= items.size()) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new order is drawn on the first shuffled move, or when the item count no longer
            // matches the order's length. With order [2,0,1], step 2 gives index 1.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order[step];
        }
        return step;
    }

    /**
     * Builds a playlist from the screens' four parallel track arrays (files, titles, descriptions, types).
     * Entries of type {@code playlist} are remote .m3u or .pls files that are fetched and replaced by their entries.
     */
    public static class PlaylistBuilder {
        /**
         * build copies these onto the playlist, so set them before calling it.
         */
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String artwork;

        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so that a thread other than the building one can poll running and pending and
         * can set cancelled.
         */
        private volatile boolean running;
        private volatile boolean pending;
        private volatile boolean cancelled;
        /**
         * Set once when a fetch fails and never cleared; build then returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /** Adds one track per index; blocks while a remote playlist file is fetched, and stops when cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are parallel: titles, descriptions and trackTypes must be at least as
            // long as files.
            running = true;
            try {
                // cancelled is checked before each track, so a cancel takes effect at the next
                // track boundary.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addPlaylistFile(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // A failed fetch ends the whole loop, so later tracks are not added either.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Fetches an .m3u or .pls file and adds its entries as URL tracks. */
        private void addPlaylistFile(String url, String title, String description) throws IOException {
            // pending stays true while this one remote file is fetched, and the finally block
            // resets it.
            pending = true;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Keyed by entry number, so PLS entries come out in ascending number whatever
                // order their lines have; each value holds the file at index 0 and the title at
                // index 1.
                TreeMap<Integer, String[]> plsEntries = new TreeMap<>();
                boolean pls = false;
                String entryTitle = null;
                String line;
                // cancelled is also checked for each line, so a cancel can stop a long file part
                // of the way through.
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    Matcher plsLine = PLS_LINE.matcher(line);
                    // After the [playlist] header, every further line is read only as a PLS entry;
                    // any M3U lines before it have already been added.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        if (plsLine.matches()) {
                            Integer number = Integer.valueOf(plsLine.group(2));
                            if (!plsEntries.containsKey(number)) {
                                plsEntries.put(number, new String[2]);
                            }
                            // A later line with the same key and number overwrites the earlier
                            // value. Example: Title2=B, File1=a, File2=b give track a with the
                            // playlist's title, then track b titled B.
                            plsEntries.get(number)[plsLine.group(1).equalsIgnoreCase("file") ? 0 : 1] = plsLine.group(3).trim();
                        }
                    } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any other non-blank line that does not start with # is a track; the
                        // waiting EXTINF title is used once and then cleared.
                        addEntry(url, line, entryTitle, title, description);
                        entryTitle = null;
                    }
                }
                // PLS entries are added after all M3U entries, and an entry number with a title
                // but no file is skipped.
                for (String[] entry : plsEntries.values()) {
                    if (entry[0] != null) {
                        addEntry(url, entry[0], entry[1], title, description);
                    }
                }
            } finally {
                connection.disconnect();
                pending = false;
            }
        }

        private void addEntry(String base, String entry, String entryTitle, String title, String description)
                throws IOException {
            String uri = new URL(new URL(base), entry).toString();
            // An entry without a title of its own takes the title of the playlist track it came
            // from.
            items.add(new AudioItem(uri, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                    AudioItem.Type.URL));
        }

        /** The playlist, or null when a remote playlist file could not be read or the build was cancelled. */
        public Playlist build() {
            // A cancel that arrives after addTracks has finished still makes build return null.
            if (failed || cancelled) {
                return null;
            }
            // Copies the items so that later addTracks calls do not change a built playlist; the
            // cursor starts at -1 and no shuffle order exists yet.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        /**
         * Only sets the flag; addTracks and addPlaylistFile notice it at their next track or line.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistStore {

        /**
         * load moves from LOADING to LOADED or FAILED, or stays CANCELLED; save moves from SAVING
         * to SAVED.
         */
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile and public, so that another thread can set CANCELLED to stop a load between
         * read chunks.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** Save time of the file, in ms since the epoch. */
        public long timestamp;

        /**
         * Null until a load succeeds, unless the constructor set it; save needs it to be set.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** True when the file was read but held no playlist. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // An I/O error while opening or reading propagates and leaves state at LOADING.
            state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                // A cancel is checked before each read of up to 4096 chars.
                while (state != LoadState.CANCELLED && (count = in.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled load parses nothing and leaves playlist and timestamp as they were.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp, tracks, each track's type, source, repeatMode, shuffleMode and
                // currentIndex are required; if one is missing, JSONException is thrown and the
                // state becomes FAILED. The other keys default to null.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                playlist.folder = json.optString("folder", null);
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The saved cursor is restored without a range check; the shuffle order is not
                // saved, so a new one is drawn on the first shuffled move.
                playlist.currentIndex = json.getInt("currentIndex");
                state = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist and the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or from an earlier load.
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, so null fields are simply left out
                    // and load reads them back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Taken before writing, so timestamp changes even if the write below fails.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("ownerClassName", playlist.ownerClassName)
                        .put("folder", playlist.folder).put("source", playlist.source.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString();
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so that callers handle one exception
                // type; this error and a failed write both leave state at SAVING.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name in the app's private files.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.SAVED;
        }

        public Playlist toPlaylist(Context context) {
            // Returns the loaded or given playlist, or null when there is neither.
            return playlist;
        }
    }
}
