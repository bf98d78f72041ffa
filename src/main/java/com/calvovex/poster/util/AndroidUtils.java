/*
 * Static helpers for small platform chores: clearing a preferences file, checking the active
 * network, and making or deleting files.
 */
package com.calvovex.poster.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;

public class AndroidUtils {

    /**
     * Empties the given preferences.
     */
    public static void dumpPreferences(SharedPreferences sp) {
        // commit writes synchronously before it returns; its result is dropped.
        sp.edit().clear().commit();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which reads as offline.
        return info != null && info.isConnected();
    }

    public static boolean isWiFi(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A connected mobile network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * An empty jpg file in the cache folder, or null when none can be made.
     */
    public static File createCacheFile(Context context) {
        // Uses the external cache when available and falls back to the internal one, e.g. when
        // external storage is not mounted.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        try {
            // Creates the file at once, named IMG_ plus random digits plus .jpg, so the name is
            // unique in that folder.
            return File.createTempFile("IMG_", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        // Returns false when the file is missing or can't be removed.
        return new File(path).delete();
    }
}
