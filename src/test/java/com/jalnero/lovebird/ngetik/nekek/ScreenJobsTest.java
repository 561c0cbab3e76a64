/*
 * Runs the same user jobs against every screen class in screens(): listing, playback controls,
 * seeking, time display, shuffle and repeat with their saved preferences, menus, track info
 * dialogs, setting a ringtone, sharing, rotation, and the commands a screen sends its playlist
 * manager. AppHost starts each screen and holds the app and its audio and cache services; after
 * each user action the test calls settle. Assertions index into the files, titles and types that
 * start copies from the playlist the screen handed to the audio service, not into the raw resource
 * arrays. For screens whose types include playlist, a loopback server stands in for remote
 * playlist files through the JVM proxy properties.
 */
package com.jalnero.lovebird.ngetik.nekek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The jobs that every screen shares, each run from the started screen, over every screen in the
 * build. A screen joins with one line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The name pattern puts the screen class in each test's name; each row is a one-element array
     * passed to the constructor.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio431134.class},
                {Audio431148.class},
                {Audio431146.class},
                {Audio431128.class},
                {Audio431132.class},
                {Audio431138.class},
                {Audio431123.class},
        });
    }

    /** Screens whose track info for tagged tracks shows the tag title; the others show the playlist title. */
    private static final List<String> TAG_TITLE_SCREENS = Arrays.asList("Audio431134", "Audio431148");
    /**
     * Used to build the expected multi-line dialog texts in the same way the screen joins them.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Class<? extends Activity> screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Filled by start from the audio service's playlist; types holds lower-cased enum names such
     * as "asset" so it compares with the strings in the resource arrays.
     */
    private String[] files;
    private String[] titles;
    private String[] types;
    private HttpServer server;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The loopback address with port 0 takes a free port; serve adds contexts to this server
        // later.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        if (Arrays.asList(array("types")).contains("playlist")) {
            // A remote playlist file (on example.com) is reached through a proxy setting that points at this machine
            serve("/", "#EXTM3U\n#EXTINF:-1,Served One\none.mp3\n#EXTINF:-1,Served Two\ntwo.mp3\n");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so the next test, possibly for a screen with no playlist entries, connects
        // directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Drops the metadata registered by tags and the descriptor transform set by tagAsset.
        DataSource.reset();
        // Null when the test failed before start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.audioService.onDestroy();
        host.cacheService.onDestroy();
    }

    @Test
    public void listShowsTheTracksAndAnIdlePlayer() {
        start(null);
        // one row a track of the arrays; a remote playlist file (served above) gives its two tracks
        List<String> arrayTitles = Arrays.asList(array("titles"));
        // Each playlist entry gives one extra row, since its single array row becomes the two
        // served tracks: five array titles with one playlist entry give six rows.
        int playlistFiles = (int) Arrays.stream(array("types")).filter("playlist"::equals).count();
        assertEquals(arrayTitles.size() + playlistFiles, list().getAdapter().getItemCount());
        // Without playlist entries the listed titles must equal the array exactly, in order.
        if (playlistFiles == 0) {
            assertEquals(arrayTitles, Arrays.asList(titles));
        }
        for (int i = 0; i < titles.length; i++) {
            assertTrue(StartApp.texts(row(i)).contains(titles[i]));
        }
        // Before anything plays, the player shows the no_track text and a zero time.
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        start(null);
        tap(1);
        assertPlaying(1);
    }

    @Test
    public void playPauseAndStop() {
        start(null);
        click(R.id.play);
        assertPlaying(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void previousAndNext() {
        start(null);
        tap(1);
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
    }

    @Test
    public void seekBarMovesThePlayer() {
        start(null);
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar spans the whole track in milliseconds, so a progress value is a position.
        assertEquals(AppHost.TRACK_MS, bar.getMax());
        // fromUser true makes the listener treat the change as a drag and seek the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, host.audioService.getCurrentPosition());
        // 2000 ms shows as m:ss, "0:02".
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void timesFollowPlaybackAndBlinkWhilePaused() {
        start(null);
        tap(0);
        // The total time is the track length as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        advance(1100);
        // After 1100 ms the current time shows whole seconds, 0:01.
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        Set<Integer> seen = new HashSet<>();
        // Thirty 100 ms steps (three seconds) while paused must show the current time both visible
        // and invisible, that is, blinking.
        for (int i = 0; i < 30; i++) {
            advance(100);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        click(R.id.play);
        // Playing again leaves the current time visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleFromButtonAndMenu() {
        start(null);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // The shuffle mode is stored under PLAYLIST_MODE in the preferences that all screens share
        // (see modes).
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatFromButtonAndMenu() {
        start(null);
        // Each press of the repeat button cycles the mode: OFF to ONE_TRACK, then to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesAndChecksTheSavedModes() {
        // Saved before start so the menu has to take its checked entries from the preferences.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        start(null);
        Menu menu = toolbarMenu();
        // Share must always appear as an action button, never in the overflow.
        assertTrue(((MenuItemImpl) menu.findItem(R.id.share)).requiresActionButton());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        start(null);
        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Expandable lists are built by the manager from a remote playlist file; refresh rebuilds them. */
    @Test
    public void refreshRebuildsAnExpandableList() {
        start(null);
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        // Only an expanded list holds the served track "Served One"; on other screens the refresh
        // entry must be absent.
        int served = Arrays.asList(titles).indexOf("Served One");
        if (served < 0) {
            assertNull(refresh);
            return;
        }
        // The two served tracks sit next to each other in the file's order.
        assertEquals("Served Two", titles[served + 1]);
        Playlist before = host.audioService.getPlaylist();
        activity.onOptionsItemSelected(refresh);
        // The refresh entry shows its expanded action view while the rebuild runs, and the view
        // collapses once it is done.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // A rebuild gives the service a new Playlist object rather than changing the old one.
        assertNotSame(before, host.audioService.getPlaylist());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertTrue(StartApp.texts(row(served + 1)).contains("Served Two"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        start(null);
        int asset = tagAsset();
        assertTags(trackInfo(asset), asset, files[asset]);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        start(null);
        // Turns the first url track into a local FILE by copying the bundled track2.mp3 into the
        // app's files and pointing the item at it, then registers tags for that path.
        int index = Arrays.asList(types).indexOf("url");
        File file = new File(host.app.getFilesDir(), "tone.mp3");
        try (InputStream in = host.app.getAssets().open("audio/track2.mp3")) {
            Files.copy(in, file.toPath());
        }
        AudioItem item = host.audioService.getPlaylist().getItem(index);
        item.uri = file.getAbsolutePath();
        item.type = AudioItem.Type.FILE;
        tags(DataSource.toDataSource(file.getAbsolutePath()), "track2.mp3");
        assertTags(trackInfo(index), index, "track2.mp3");
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        start(null);
        int index = Arrays.asList(types).indexOf("live");
        // The screen is expected to read the stream's status page from /7.html on the stream's
        // server. The seven comma fields feed the expected lines: 12 and 9 the current listeners,
        // 30 the peak, 100 the maximum, 128 the bitrate, and the last the song title.
        serve("/7.html", "<html><body>12,1,30,100,9,128,Test Song</body></html>");
        host.audioService.getPlaylist().getItem(index).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Dialog info = trackInfo(index);
        // The title line is the track's title, a blank line, and then the song from the status
        // page.
        assertEquals(titles[index] + NL + NL + "Test Song", text(info, R.id.title_text));
        Context c = host.app;
        assertEquals(c.getString(R.string.metadata_status_online) + NL + c.getString(R.string.metadata_current_listeners, 12, 9)
                + NL + c.getString(R.string.metadata_peak_listeners, 30) + NL + c.getString(R.string.metadata_max_listeners, 100)
                + NL + c.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // A stream's info hides the artist line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughBothPermissionSteps() {
        start(null);
        int asset = Arrays.asList(types).indexOf("asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Each pair is a context-menu group and the ringtone type it sets: group 1 ringtone, 2
        // notification, 3 alarm.
        int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] groupAndType : groupsAndTypes) {
            // Each pass first refuses both the write-settings operation and the storage
            // permission, so every group goes through both steps from the start.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, groupAndType[1]));
            contextItem(asset, groupAndType[0]);
            // Step 1: the write-settings rationale, then the system's settings screen
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.settle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // Allowing the operation before the result arrives lets the screen go on to the second
            // step.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // Step 2: the storage permission
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.answerPermissions(activity, request, PackageManager.PERMISSION_GRANTED);
            // Once both steps are granted, the default sound of that type is set.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, groupAndType[1]));
        }
    }

    @Test
    public void sharePlayingAndChosenTrack() {
        start(null);
        int asset = Arrays.asList(types).indexOf("asset");
        tap(asset);
        menu(R.id.share);
        // Sharing the playing asset sends just its title inside the listening_to text.
        assertEquals(host.app.getString(R.string.listening_to, titles[asset]), sharedText());
        int url = Arrays.asList(types).indexOf("url");
        // Context group 4 shares the chosen row; for a URL track the text is the title, a space
        // and the URL.
        contextItem(url, 4);
        assertEquals(host.app.getString(R.string.listening_to, titles[url] + " " + files[url]), sharedText());
    }

    @Test
    public void rotationKeepsListPlayerAndTrackInfo() throws Exception {
        start(null);
        tap(1);
        Dialog info = trackInfo(tagAsset());
        String shown = text(info, R.id.title_text);
        activity = host.rotate(controller);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertPlaying(1);
        // The info dialog is shown again as a new instance, with the same title text.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals(shown, text(restored, R.id.title_text));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra starts track 2 as soon as the screen opens.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
        // a rotation reads the extra again, but the track paused from this list stays paused
        click(R.id.pause);
        activity = host.rotate(controller);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
    }

    /** A screen made while its manager loads or expands shows the list the manager holds. */
    @Test
    public void aScreenMadeWhileItsManagerWorksShowsTheManagersList() throws Exception {
        start(null);
        // The screen's manager class is named after the screen plus "_PlaylistManager" and is
        // reached by reflection.
        Method setCurrentPlaylist = Class.forName(screen.getName() + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setCurrentPlaylist.setAccessible(true);
        setCurrentPlaylist.invoke(null, host.audioService.getPlaylist());
        // The manager's preferences file is the screen's class name plus ".PlaylistManager"; a
        // STATUS of LOADING makes the manager appear busy to the new screen.
        host.app.getSharedPreferences(screen.getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        try {
            activity = host.rotate(controller);
            assertEquals(titles.length, list().getAdapter().getItemCount());
        } finally {
            // Cleared even on failure, since the static list would otherwise carry over into later
            // tests.
            setCurrentPlaylist.invoke(null, (Playlist) null);
        }
    }

    /** Rotating while a track's info is read reads it again on the new screen, before an expandable list is back. */
    @Test
    public void rotationWhileTrackInfoIsReadShowsItOnTheNewScreen() throws Exception {
        start(null);
        int asset = tagAsset();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the info read is still pending when the
        // screen rotates.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            contextItem(asset, 6);
            activity = host.rotate(controller);
        } finally {
            // Restored before the held work runs, so later tasks run normally.
            ShadowPausedAsyncTask.reset();
        }
        // Running the held reads after the rotation must still bring up a dialog with a title, on
        // the new screen.
        held.forEach(Runnable::run);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
    }

    /** Leaving saves the place (and an expandable list); coming back reloads or re-expands an expandable list. */
    @Test
    public void leaveSavesAndReturnReloadsAnExpandableList() {
        start(null);
        tap(1);
        boolean expandable = Arrays.asList(array("types")).contains("playlist");
        controller.pause().stop();
        SharedPreferences place = activity.getPreferences(0);
        // Stopping stores the list position, the player state name and the current track 1 in the
        // screen's own preferences.
        assertEquals(0, place.getInt("listIndex", -1));
        assertEquals(host.audioService.getPlaylist().playerState.name(), place.getString("playerState", null));
        assertEquals(1, place.getInt("currentTrack", -1));
        // Only an expandable list sends SAVE when the screen stops; other screens send nothing.
        assertEquals(expandable ? Arrays.asList("SAVE") : Arrays.asList(), managerActions());
        host.settle();
        controller.restart();
        // On return, an expandable list is reloaded with LOAD.
        assertEquals(expandable ? Arrays.asList("LOAD") : Arrays.asList(), managerActions());
        host.settle();
        controller.stop();
        host.settle();
        // With the manager's status set to EXPANDED, the next return sends EXPAND instead of LOAD.
        host.app.getSharedPreferences(screen.getName() + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        assertEquals(expandable ? Arrays.asList("EXPAND") : Arrays.asList(), managerActions());
        host.settle();
    }

    @Test
    public void upArrowLeadsToTheParentScreen() {
        start(null);
        // The first entry of activity_000_classes is the parent screen; that screen itself has no
        // up arrow.
        String parent = host.app.getResources().getStringArray(R.array.activity_000_classes)[0];
        boolean hasParent = !parent.equals(screen.getName());
        assertEquals(hasParent, ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon() != null);
        if (hasParent) {
            menu(android.R.id.home);
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(parent, up.getComponent().getClassName());
            // The up intent clears the screens above the parent, and the current screen finishes.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    // ---------- helpers ----------

    private String[] array(String name) {
        Resources res = host.app.getResources();
        // Looks up the array named "<simple class name>_track_<name>", for example
        // Audio431123_track_titles. A missing name gives id 0, and getStringArray then throws.
        return res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_" + name, "array", host.app.getPackageName()));
    }

    /** Starts the screen; the tracks it then lists (files, titles, types) are those of the list it hands the player. */
    private void start(Intent extras) {
        controller = host.start(screen, extras);
        activity = controller.get();
        Playlist list = host.audioService.getPlaylist();
        // With no playlist handed over, the three arrays are empty.
        int n = list != null ? list.size() : 0;
        files = new String[n];
        titles = new String[n];
        types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = list.getItem(i).uri;
            titles[i] = list.getItem(i).title;
            // Locale.US keeps the lower-casing independent of the default locale, so "ASSET"
            // always becomes "asset".
            types[i] = list.getItem(i).type.name().toLowerCase(Locale.US);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return host.row(activity, position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private Menu toolbarMenu() {
        // Settles first so that work still pending has run before the toolbar menu is read.
        host.settle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu();
    }

    /** Opens the row's context menu as a long press does and picks the entry of the given group. */
    private void contextItem(int position, int group) {
        try {
            // The platform's internal context-menu class is built by reflection, and
            // createContextMenu fills it as a long press would.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(activity);
            row(position).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == group) {
                    activity.onContextItemSelected(menu.getItem(i));
                    host.settle();
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Reached when no entry in the row's menu has that group.
        throw new AssertionError("no context entry of group " + group);
    }

    /** Track info of a row (context group 6), once its dialog shows. */
    private Dialog trackInfo(int position) {
        contextItem(position, 6);
        // Waits until the dialog is showing and has a title view, since track info is read in the
        // background.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Index of the first asset track, whose tags the decoder then reports (the bundled file's own tags). */
    private int tagAsset() throws Exception {
        int asset = Arrays.asList(types).indexOf("asset");
        // The decoder names an asset descriptor "asset@" plus its start offset, so tags registered
        // under that name reach the asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the same bundled file gives its start offset, which builds the matching name.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("audio/" + files[asset])) {
            tags(DataSource.toDataSource("asset@" + fd.getStartOffset()), files[asset]);
        }
        return asset;
    }

    /** The tags of a bundled file trackN.mp3, as the decoder reads them. */
    private void tags(DataSource source, String file) {
        // Keeps only the digits of the file name, so "track2.mp3" gives "2" and the title
        // "Placeholder Tone 2".
        String n = file.replaceAll("\\D", "");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Placeholder Tone " + n);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lovebird Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    private void assertTags(Dialog info, int index, String file) {
        String n = file.replaceAll("\\D", "");
        // Screens in TAG_TITLE_SCREENS show the tag's title; all others show the playlist title of
        // that row.
        assertEquals(TAG_TITLE_SCREENS.contains(screen.getSimpleName()) ? "Placeholder Tone " + n : titles[index],
                text(info, R.id.title_text));
        assertEquals("Lovebird Placeholder", text(info, R.id.artist_text));
        assertEquals("Placeholder Tones", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        // A file's info hides the stream status view.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // The track is checked in three places: the service's current item, the shown title, and
        // the pause button standing in for play.
        assertEquals(titles[index], host.audioService.getCurrentItem().title);
        assertEquals(titles[index], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // Takes the next started activity, which must be a send, and returns its text.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    private android.content.SharedPreferences modes() {
        // A single preferences file shared by all screens holds the shuffle and repeat modes.
        return host.app.getSharedPreferences("com.jalnero.lovebird.ngetik.nekek.AudioActivity", 0);
    }

    /** Actions (LOAD, SAVE, EXPAND) the screen has sent its playlist manager that the host has not run yet. */
    private List<String> managerActions() {
        // For Audio431123 the prefix is
        // "com.jalnero.lovebird.ngetik.nekek.Audio431123.PlaylistManager.action.", and an action
        // "<prefix>SAVE" is reported as "SAVE".
        String prefix = screen.getName() + ".PlaylistManager.action.";
        return shadowOf(host.app).getAllStartedServices().stream().map(Intent::getAction)
                .filter(a -> a != null && a.startsWith(prefix)).map(a -> a.substring(prefix.length())).collect(Collectors.toList());
    }

    private void advance(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due, so timed updates
        // such as the blink happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void waitFor(BooleanSupplier done) {
        host.waitFor(done);
    }

    private void serve(String path, String body) {
        // Each context answers with status 200 and the fixed body length; contexts match by
        // longest path prefix, so this path takes precedence over "/".
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
