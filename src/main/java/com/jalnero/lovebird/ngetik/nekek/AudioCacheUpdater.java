/*
 * Applies one finished download to a cache index and writes it back. It prefers the live map that
 * AudioCacheService holds under the file name, falls back to reading the file with
 * AudioCacheLoader, and starts a new map when neither exists. It then sets the entry's path,
 * persisted flag and DOWNLOADED state before calling AudioCacheSaver.save.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for a cache that is not the active one:
 * SET_DOWNLOADED marks KEY downloaded to PATH in the index named
 * AUDIO_CACHE_FILENAME and saves that index, then reports SAVED or ERROR
 * with a local broadcast that echoes the start intent's extras. Started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id and content as AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = AudioCacheLoader.load(this, fileName);
            }
            // With no live map and nothing loaded, a new map is started, so the update is still
            // written instead of being dropped.
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // IllegalArgumentException is caught together with the I/O and JSON errors, so a
            // failure in any of these three updates or in the save ends in an ERROR broadcast.
            map.setPath(key, intent.getStringExtra("com.jalnero.lovebird.ngetik.nekek.extra.PATH"));
            map.setPersisted(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // Unlike the saver's reply, this action carries this class's name, so receivers can tell
        // the two services' reports apart.
        Intent broadcast = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
