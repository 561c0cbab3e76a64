/*
 * Persists an in-memory cache index as JSON. onHandleIntent looks up the map that
 * AudioCacheService holds under the intent's file name, passes it to save, and broadcasts the
 * outcome with the request's extras so a receiver can match the reply. save copies the entries
 * while holding the map's monitor, then writes the text through AtomicFile, so a failed write
 * leaves the previous file in place. AudioCacheUpdater also uses notification and save.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under a file name to that file in the
 * app's files and reports SAVED or ERROR with a local broadcast that echoes
 * the start intent's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before any queued intent is handled, so the
        // notification stays up for the whole queue of saves.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            // A missing map becomes an IOException, so it ends in the same ERROR report as a
            // failed write.
            if (map == null) throw new IOException("No cache named " + fileName);
            save(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, so a receiver registers for the exact action of the
        // result it wants.
        Intent broadcast = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start intent's extras lets the receiver see which file name the report is
        // about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The entries are read under the map's own lock, so other code that synchronizes on the
        // map can't change them mid-iteration; the slower file write runs after the lock is
        // released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each URI key maps to an object holding the item's five fields, with state stored
                // by enum name, e.g. "DOWNLOADED".
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("position", item.position));
            }
        }
        // The file lives in the app's private files directory under the given name.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            // finishWrite commits the new content; on an IOException failWrite discards it, and
            // the exception is rethrown so onHandleIntent reports ERROR.
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * The foreground notification of the saver and the updater, on
     * AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }
}
