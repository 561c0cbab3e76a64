/*
 * Both checks return false until the static context is set. isStorageAvailable creates the cache
 * directory named by AudioCacheMap.EMPTY when it is missing and reports whether it exists
 * afterwards. canDownload accepts the active network only when it is connected and of Wi-Fi type,
 * so having no network at all (null info) also gives false.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Conditions of the audio cache: whether its storage can be used now and
 * whether downloading is allowed now (only on Wi-Fi).
 */
public class NetworkUtils {

    /**
     * Application context, handed on by AudioCacheService when it is created.
     */
    static Context context;

    public static boolean isStorageAvailable() {
        if (context == null) return false;
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        return directory.isDirectory() || directory.mkdirs();
    }

    public static boolean canDownload() {
        if (context == null) return false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
