/*
 * Background loader for a saved cache index. onHandleIntent reads the file named by EXTRA_FILENAME
 * through load and hands a parsed map to AudioCacheService.registerMap under that same name. It
 * always ends by sending a local broadcast whose action ends in the outcome. load parses the JSON
 * object into a new AudioCacheMap with one CacheItem per key. Each entry must carry state, cached,
 * size and position, while fileName is optional.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Loads a saved audio cache index (a JSON object of URI to entry in the
 * app's files), registers it with AudioCacheService under its file name and
 * reports LOADED, FILE_NOT_FOUND or ERROR with a local broadcast that
 * echoes the start intent's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // This starts as the success outcome and is replaced only when the file is missing or
        // cannot be parsed.
        String result = "LOADED";
        try {
            AudioCacheMap map = load(this, fileName);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                // Registration happens only for a fully parsed map, so a file that fails partway
                // through registers nothing.
                AudioCacheService.registerMap(fileName, map);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, a missing file gives an action ending in ".broadcast.FILE_NOT_FOUND", so a
        // receiver can register for each outcome separately.
        Intent broadcast = new Intent("com.jalnero.lovebird.ngetik.nekek.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start intent's extras, including the file name, lets a receiver tell which
        // load the broadcast answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Read the named index.
     *
     * @return the index, or null when there is no such file
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // A missing base file returns null, which onHandleIntent reports as FILE_NOT_FOUND instead
        // of ERROR.
        if (!file.getBaseFile().exists()) return null;
        JSONObject json = new JSONObject(new String(file.readFully(), "UTF-8"));
        // A null eviction listener means replacing a file in the loaded map reports nothing.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // getString and getBoolean throw JSONException when a field is absent, which fails the
            // whole load.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            // fileName may be absent, in which case the entry keeps a null file name.
            item.fileName = entry.optString("fileName", null);
            item.size = entry.getInt("size");
            item.position = entry.getInt("position");
            // Keys are added in the JSON object's iteration order, and the map keeps that order.
            map.items.put(key, item);
        }
        return map;
    }
}
