/*
 * Serves four SQLite tables (shoots, users, posters and search) through the ContentProvider calls.
 * Each call first maps its uri to a table, and possibly a fixed selection with one argument, via
 * tableAndSelection, then merges that with the caller's selection and arguments through where and
 * whereArgs. Queries return WatchedCursor objects registered on their table's uri, and insert,
 * update and delete notify that same table uri. A write through a sub-uri, such as one user or the
 * favorites, therefore still reaches every open cursor of the table.
 */
package com.calvovex.poster.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Shoots, users, posters and searched keywords, kept in SQLite.
 */
public class PosterProvider extends ContentProvider {

    private static final String DATABASE_NAME = "poster.db";
    /**
     * Raising this number makes onUpgrade drop and rebuild all four tables, losing every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set in onCreate; the database file itself is opened only by the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * The schema follows ShootQuery.PROJECTION, PosterQuery.PROJECTION and Users.COLUMNS, but an
     * installed database keeps its old tables until DATABASE_VERSION rises.
     */
    private static class PosterDatabase extends SQLiteOpenHelper {
        PosterDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The projection's first entry is skipped because _id is declared by hand; every other
            // column becomes TEXT, so a projection {_id, a, b} yields "_id INTEGER PRIMARY KEY
            // AUTOINCREMENT, a TEXT, b TEXT, shoot_import_hashcode TEXT".
            db.execSQL("CREATE TABLE shoots (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TextUtils.join(" TEXT, ", Arrays.copyOfRange(ShootQuery.PROJECTION, 1, ShootQuery.PROJECTION.length))
                    + " TEXT, shoot_import_hashcode TEXT)");
            // Users.COLUMNS holds no _id, so all its entries are taken.
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TextUtils.join(" TEXT, ", PosterContract.Users.COLUMNS) + " TEXT)");
            // poster_list and poster_favorite live only in the table, outside
            // PosterQuery.PROJECTION; the flag starts at 0 when an insert leaves it out.
            db.execSQL("CREATE TABLE posters (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TextUtils.join(" TEXT, ", Arrays.copyOfRange(PosterQuery.PROJECTION, 1, PosterQuery.PROJECTION.length))
                    + " TEXT, poster_list TEXT, poster_favorite INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "search_keyword TEXT, search_update_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: each table is dropped and created afresh.
            for (String table : new String[]{"shoots", "users", "posters", "search"}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    /**
     * Remembers a change of its rows that comes before anybody watches it, and tells each later
     * watcher: CursorLoader watches only after its first read, so a write in between would otherwise
     * leave its list stale.
     */
    private static class WatchedCursor extends SQLiteCursor {
        /**
         * Volatile because onChange and registerContentObserver may run on different threads; once
         * set it stays true, so every later observer gets one change at once.
         */
        private volatile boolean mChanged;

        WatchedCursor(SQLiteCursorDriver driver, String table, SQLiteQuery query) {
            super(driver, table, query);
        }

        @Override
        protected void onChange(boolean selfChange) {
            mChanged = true;
            super.onChange(selfChange);
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            super.registerContentObserver(observer);
            if (mChanged) observer.dispatchChange(false, null);
        }
    }

    /**
     * Handed to queryWithFactory so that every query result is a WatchedCursor.
     */
    private static final SQLiteDatabase.CursorFactory WATCHED_CURSORS = new SQLiteDatabase.CursorFactory() {
        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
            return new WatchedCursor(driver, table, query);
        }
    };

    @Override
    public boolean onCreate() {
        mOpenHelper = new PosterDatabase(getContext());
        return true;
    }

    /**
     * The table a uri names, the selection its further path segments add and that selection's
     * argument.
     */
    private static String[] tableAndSelection(Uri uri) {
        // Returns {table, fixed selection or null, its argument or null}: .../users/42 gives
        // {"users", "user_id = ?", "42"}, .../posters/favorites gives {"posters", "poster_favorite
        // = 1", null}, and .../search gives {"search", null, null}. Only path segments are read,
        // so query parameters do not matter, and segments past the second are not checked.
        List<String> segments = uri.getPathSegments();
        String table = segments.get(0);
        if (segments.size() > 1) {
            if ("users".equals(table)) {
                return new String[]{table, "user_id = ?", segments.get(1)};
            } else if ("posters".equals(table) && "favorites".equals(segments.get(1))) {
                return new String[]{table, PosterContract.Posters.POSTER_FAVORITE + " = 1", null};
            }
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // Single-segment uris are checked against the four tables here; two-segment ones were
        // settled above.
        if (!Arrays.asList("shoots", "users", "posters", "search").contains(table)) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return new String[]{table, null, null};
    }

    /**
     * A null fixed part passes the caller's selection through, where null means all rows.
     * Otherwise the parentheses keep an OR in the caller's part from escaping: "user_id = ?" with
     * "a = ? OR b = ?" becomes "(user_id = ?) AND (a = ? OR b = ?)".
     */
    private static String where(String fixed, String selection) {
        if (fixed == null) return selection;
        return TextUtils.isEmpty(selection) ? fixed : "(" + fixed + ") AND (" + selection + ")";
    }

    /** The fixed selection's argument, if any, comes before the caller's. */
    private static String[] whereArgs(String fixedArg, String[] selectionArgs) {
        // The fixed clause comes first in where, so its argument must take index 0: "42" with
        // {"x"} gives {"42", "x"}. The favorites selection embeds its value, so its null argument
        // leaves the caller's array unchanged.
        if (fixedArg == null) return selectionArgs;
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = fixedArg;
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] ts = tableAndSelection(uri);
        Cursor cursor = mOpenHelper.getReadableDatabase().queryWithFactory(WATCHED_CURSORS, false, ts[0], projection,
                where(ts[1], selection), whereArgs(ts[2], selectionArgs), null, null, sortOrder, null);
        // Registered on the table uri rather than the queried one, so a write through /users also
        // reaches a cursor opened on /users/42.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri, single-row ones included, reports a dir type named after its table, for
        // example vnd.android.cursor.dir/vnd.poster.users.
        return "vnd.android.cursor.dir/vnd.poster." + tableAndSelection(uri)[0];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] ts = tableAndSelection(uri);
        // insertOrThrow raises SQLException instead of returning -1. Inserts ignore the fixed
        // selection, so inserting through the favorites uri does not set the flag.
        long id = mOpenHelper.getWritableDatabase().insertOrThrow(ts[0], null, values);
        notifyChange(uri);
        // The new id is appended to whatever uri came in, sub-path included.
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] ts = tableAndSelection(uri);
        // A change is notified even when no row matched.
        int count = mOpenHelper.getWritableDatabase().delete(ts[0], where(ts[1], selection), whereArgs(ts[2], selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] ts = tableAndSelection(uri);
        int count = mOpenHelper.getWritableDatabase().update(ts[0], values, where(ts[1], selection), whereArgs(ts[2], selectionArgs));
        notifyChange(uri);
        return count;
    }

    /**
     * Cursors watch their whole table, so a write through any uri of it reaches them.
     */
    private static Uri tableUri(Uri uri) {
        return PosterContract.BASE_CONTENT_URI.buildUpon().appendPath(uri.getPathSegments().get(0)).build();
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
    }
}
