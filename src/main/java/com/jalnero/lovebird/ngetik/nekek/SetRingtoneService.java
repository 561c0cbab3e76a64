/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the item,
 * folder and sound type from extras named with PREFIX and opens the source stream. It then finds
 * or creates the MediaStore audio row for the target name and folder, copies the bytes and makes
 * that row the default for the type. On Android Q and later the row is found by display name and
 * relative path and written through the resolver. Before Q, a real file in the public directory is
 * written and the row stores its path.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the device's ringtone, notification or alarm sound: copies it (a bundled asset
 * under the playlist folder, a file or a URL) into the shared folder of that kind of sound, enters
 * it in the media store and makes it the default. Broadcasts RINGTONE_SET, or ERROR, locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and of the two result actions.
     */
    private static final String PREFIX = "com.jalnero.lovebird.ngetik.nekek.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step below succeeds, since any exception skips the assignment
        // near the end.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Alarm and notification types pick their own folders; any other type, including
            // ringtone, uses the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the last path segment of the item's uri, so a/b/tone.mp3
            // gives tone.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets are looked up under the folder extra when it is non-empty, downloadable items
            // are streamed from their URL, and anything else is read as a local file path.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);

            ContentValues values = new ContentValues();
            String where;
            String[] args;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                args = new String[]{name, directory + "/"};
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                where = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{file.getAbsolutePath()};
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the name's extension; null when the extension is not known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // Only the flag for the chosen type is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // A track set before keeps its entry in the store, and its copy is renewed.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            // The same where clause that identifies the row finds an earlier copy with this name
            // and folder, so repeated requests reuse one row.
            try (Cursor c = resolver.query(table, new String[]{BaseColumns._ID}, where, args, null)) {
                if (c != null && c.moveToFirst()) {
                    uri = ContentUris.withAppendedId(table, c.getLong(0));
                }
            }
            if (uri != null) {
                resolver.update(uri, values, null, null);
            } else {
                uri = resolver.insert(table, values);
            }
            // The mode wt opens the store's file truncated, so a shorter new copy leaves none of
            // the old bytes; the source stream is closed here as well.
            try (InputStream from = in; OutputStream to = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri, "wt")) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.read(buffer)) != -1; ) {
                    to.write(buffer, 0, n);
                }
            }
            // Throws when the app may not write system settings, and the result then stays ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Receivers' intent filters must list CATEGORY_DEFAULT, because every category of an
        // intent must appear in a filter for the intent to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
