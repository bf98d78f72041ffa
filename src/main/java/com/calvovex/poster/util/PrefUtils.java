/*
 * Typed getters and setters over the default shared preferences, one key each, and every setter
 * commits synchronously. The device token guid is created on its first read and stored, so later
 * reads return the same value until it is overwritten or the file is cleared.
 */
package com.calvovex.poster.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The app's preferences, kept in the default shared preferences that logout dumps.
 */
public class PrefUtils {
    /**
     * These are the keys inside the shared file; renaming one orphans the value already stored.
     */
    private static final String PREF_USER_ID = "pref_user_id";
    private static final String PREF_DEVICE_TOKEN_GUID = "pref_device_token_guid";
    private static final String PREF_LOGIN_SUCCEED = "pref_login_succeed";
    private static final String PREF_SHOW_DRAFT_HINT = "pref_show_draft_hint";
    private static final String PREF_ONLY_WIFI = "pref_only_wifi";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUserId(Context context) {
        // An unset id reads as an empty string.
        return prefs(context).getString(PREF_USER_ID, "");
    }

    public static void setUserId(Context context, String userId) {
        prefs(context).edit().putString(PREF_USER_ID, userId).commit();
    }

    /**
     * The device token is made once and kept until the preferences are dumped.
     */
    public static String getDeviceTokenGuid(Context context) {
        // null marks a missing token here, unlike the other getters, which fall back to defaults.
        String guid = prefs(context).getString(PREF_DEVICE_TOKEN_GUID, null);
        if (guid == null) {
            // A random UUID is stored at once, so the next call returns the same one.
            guid = UUID.randomUUID().toString();
            prefs(context).edit().putString(PREF_DEVICE_TOKEN_GUID, guid).commit();
        }
        return guid;
    }

    /**
     * Replaces the stored token, including one generated earlier.
     */
    public static void setDeviceTokenGuid(Context context, String guid) {
        prefs(context).edit().putString(PREF_DEVICE_TOKEN_GUID, guid).commit();
    }

    public static boolean isLoginSucceed(Context context) {
        // Reads false until set.
        return prefs(context).getBoolean(PREF_LOGIN_SUCCEED, false);
    }

    public static void setLoginSucceed(Context context, boolean succeed) {
        prefs(context).edit().putBoolean(PREF_LOGIN_SUCCEED, succeed).commit();
    }

    public static boolean isShowDraftHint(Context context) {
        // Defaults to true, so the hint shows until it is turned off.
        return prefs(context).getBoolean(PREF_SHOW_DRAFT_HINT, true);
    }

    public static void setShowDraftHint(Context context, boolean show) {
        prefs(context).edit().putBoolean(PREF_SHOW_DRAFT_HINT, show).commit();
    }

    public static boolean getOnlyWiFi(Context context) {
        // Defaults to false.
        return prefs(context).getBoolean(PREF_ONLY_WIFI, false);
    }

    public static void setOnlyWiFi(Context context, boolean onlyWiFi) {
        prefs(context).edit().putBoolean(PREF_ONLY_WIFI, onlyWiFi).commit();
    }
}
