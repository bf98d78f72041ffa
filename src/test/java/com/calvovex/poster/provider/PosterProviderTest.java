/*
 * Exercises the poster content provider through the application's ContentResolver under
 * Robolectric. roundTrip runs insert, update, a sorted query and delete on one table and checks
 * the counts. The URI test checks that the single-user URI and the favorites URI select only their
 * rows. The notification test checks that an insert on the posters table reaches observers on
 * cursors of that table, including one registered after the write.
 */
package com.calvovex.poster.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosterProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The keys k1 and k2 make a sort by keyColumn put k2 last, and the counts assume the table
     * held no rows before.
     */
    private void roundTrip(Uri uri, String keyColumn, String valueColumn) {
        ContentValues values = new ContentValues();
        values.put(keyColumn, "k1");
        values.put(valueColumn, "v1");
        resolver.insert(uri, values);
        // values is reused, so the second row also starts with valueColumn v1, and only the update
        // turns it into v2.
        values.put(keyColumn, "k2");
        resolver.insert(uri, values);

        ContentValues update = new ContentValues();
        update.put(valueColumn, "v2");
        // Only the k2 row matches the selection, so exactly one row is updated.
        assertEquals(1, resolver.update(uri, update, keyColumn + " = ?", new String[]{"k2"}));
        Cursor cursor = resolver.query(uri, new String[]{keyColumn, valueColumn}, null, null, keyColumn);
        assertEquals(2, cursor.getCount());
        // Sorted by keyColumn, the last row is k2, whose value column is index 1 of the
        // projection.
        cursor.moveToLast();
        assertEquals("v2", cursor.getString(1));
        cursor.close();

        assertEquals(1, resolver.delete(uri, keyColumn + " = ?", new String[]{"k1"}));
        cursor = resolver.query(uri, null, null, null, null);
        // Of the two rows, only k2 remains after k1 is deleted.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void everyTableInsertsQueriesUpdatesAndDeletes() {
        roundTrip(PosterContract.Shoots.CONTENT_URI, "shoot_id", "shoot_import_hashcode");
        roundTrip(PosterContract.Users.CONTENT_URI, "user_id", "user_fullname");
        roundTrip(PosterContract.Posters.CONTENT_URI, "poster_id", "poster_shop_name");
        roundTrip(PosterContract.Search.CONTENT_URI, "search_keyword", "search_update_time");
    }

    @Test
    public void userAndFavoriteUrisSelectTheirRows() {
        ContentValues user = new ContentValues();
        user.put("user_id", "u1");
        resolver.insert(PosterContract.Users.CONTENT_URI, user);
        user.put("user_id", "u2");
        resolver.insert(PosterContract.Users.CONTENT_URI, user);
        // buildUserUri narrows the query to the one user id, so u1 is left out and the count is 1.
        Cursor cursor = resolver.query(PosterContract.Users.buildUserUri("u2"), new String[]{"user_id"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("u2", cursor.getString(0));
        assertEquals(1, cursor.getCount());

        ContentValues poster = new ContentValues();
        poster.put("poster_id", "fav");
        poster.put("poster_favorite", 1);
        resolver.insert(PosterContract.Posters.CONTENT_URI, poster);
        poster.put("poster_id", "plain");
        poster.put("poster_favorite", 0);
        resolver.insert(PosterContract.Posters.CONTENT_URI, poster);
        // Deleting through the favorites URI with the sync-adapter parameter removes only the row
        // with poster_favorite 1. The later query then finds plain first.
        assertEquals(1, resolver.delete(PosterContract.addCallerIsSyncAdapterParameter(
                PosterContract.Posters.CONTENT_FAVORITES_URI), null, null));
        cursor = resolver.query(PosterContract.Posters.CONTENT_URI, new String[]{"poster_id"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("plain", cursor.getString(0));
    }

    /**
     * With a null Handler, onChange runs at once on the notifying thread, so a flag can be checked
     * right after the write.
     */
    private static ContentObserver flag(final boolean[] changed, final int index) {
        return new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[index] = true;
            }
        };
    }

    @Test
    public void writesNotifyTheCursorsOfTheirTable() {
        final boolean[] changed = {false, false};
        // The favorites cursor is watched before any write, and changed[0] stays false until the
        // insert.
        Cursor favorites = resolver.query(PosterContract.Posters.CONTENT_FAVORITES_URI, null, null, null, null);
        favorites.registerContentObserver(flag(changed, 0));
        // Read before the write but watched only after it, as CursorLoader does.
        Cursor home = resolver.query(PosterContract.Posters.CONTENT_URI, null, null, null, null);
        assertEquals(0, home.getCount());
        assertFalse(changed[0]);
        ContentValues poster = new ContentValues();
        poster.put("poster_id", "p");
        resolver.insert(PosterContract.Posters.CONTENT_URI, poster);
        // The insert went to the plain posters URI, yet the favorites cursor was notified, so one
        // notification covers both URIs of the table.
        assertTrue(changed[0]);
        home.registerContentObserver(flag(changed, 1));
        // changed[1] is true straight after registration, showing that the earlier insert is still
        // delivered to a cursor watched only after it.
        assertTrue(changed[1]);
    }
}
