package com.calvovex.poster.util;

import android.util.Log;

/**
 * Log helpers that tag every line with the class it comes from.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "poster_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }
}
