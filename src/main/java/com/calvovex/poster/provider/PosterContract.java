package com.calvovex.poster.provider;

import android.net.Uri;

/**
 * Uris and columns of the app's content provider.
 */
public class PosterContract {
    public static final String CONTENT_AUTHORITY = "com.calvovex.poster";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String CALLER_IS_SYNC_ADAPTER = "caller_is_sync_adapter";

    public static class Shoots {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("shoots").build();
    }

    public static class Users {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("users").build();
        /** The columns a user row holds besides _id; the server's user fields without the "user_" prefix. */
        public static final String[] COLUMNS = {"user_id", "user_mobile", "user_accept_rec", "user_photo",
                "user_fullname", "user_gender", "user_birthday", "user_height", "user_salary", "user_degree",
                "user_work_opinion"};

        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).build();
        }
    }

    public static class Posters {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("posters").build();
        /** Posters whose poster_favorite flag is 1. */
        public static final Uri CONTENT_FAVORITES_URI = CONTENT_URI.buildUpon().appendPath("favorites").build();
        /** Which list a row was stored for: LIST_HOME, LIST_SEARCH or LIST_MINE (favorites carry the flag). */
        public static final String POSTER_LIST = "poster_list";
        public static final String POSTER_FAVORITE = "poster_favorite";
        public static final String LIST_HOME = "home";
        public static final String LIST_SEARCH = "search";
        public static final String LIST_MINE = "mine";
    }

    public static class Search {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("search").build();
    }

    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CALLER_IS_SYNC_ADAPTER, "true").build();
    }
}
