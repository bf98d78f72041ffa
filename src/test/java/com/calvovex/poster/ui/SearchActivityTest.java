/*
 * Clicks cells of SearchActivity's keyword grid under Robolectric. Cell 0 searches 服务员 and cell 2
 * brings up 远方餐厅. The tests check the search history row, the stored search list after two quick
 * searches, and that home's list outlives a search.
 */
package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends StandIn {

    /**
     * Returns the update time of the only search history row, read through the content provider,
     * in a one-element array. It fails the test unless there is exactly one row and that row is
     * for 服务员.
     */
    private static long[] searchRow(SearchActivity activity) {
        Cursor cursor = activity.getContentResolver().query(PosterContract.Search.CONTENT_URI,
                new String[]{"search_keyword", "search_update_time"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("服务员", cursor.getString(0));
        return new long[]{cursor.getLong(1)};
    }

    @Test
    public void aTappedKeywordIsRecordedAndListsTheMatchingPosters() throws Exception {
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.fragment_search_head_grid);
        grid.getChildAt(0).performClick();
        assertEquals(Arrays.asList("近邻咖啡"), PosterListsTest.cards(activity, 1));
        long first = searchRow(activity)[0];

        // A 5 ms pause makes sure the clock moves on, so the repeated tap must refresh the same
        // row with a strictly later time. Without it both taps could share a millisecond and the
        // greater-than check could fail.
        Thread.sleep(5);
        grid.getChildAt(0).performClick();
        assertTrue(searchRow(activity)[0] > first);

        grid.getChildAt(2).performClick();
        StandIn.runUntil(() -> PosterListsTest.cards(activity, 1).get(0).equals("远方餐厅"));
    }

    /** Counts the replies the sync posts. */
    public static class Replies {
        final AtomicInteger count = new AtomicInteger();

        public void onEvent(JsonObject reply) {
            count.incrementAndGet();
        }
    }

    @Test
    public void twoQuickKeywordsEndWithTheLaterOnesResult() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Replies replies = new Replies();
        // Registered before the clicks so that no reply is missed.
        EventBus.getDefault().register(replies);
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.fragment_search_head_grid);
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        // Once both replies are counted, both searches have answered. Whichever order they ended
        // in, the search list must hold just one row, the later keyword's 远方餐厅.
        StandIn.runUntil(() -> replies.count.get() == 2);
        Cursor stored = context.getContentResolver().query(PosterContract.Posters.CONTENT_URI, new String[]{"poster_shop_name"},
                "poster_list = ?", new String[]{PosterContract.Posters.LIST_SEARCH}, null);
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertEquals("远方餐厅", stored.getString(0));
    }

    @Test
    public void homeKeepsThePostersNearTheUserAfterASearch() throws Exception {
        // Home is loaded first so its two posters are stored before the search writes its own
        // one-poster list. The offline check at the end shows the search did not replace them.
        PosterListsTest.cards(PosterListsTest.home(), 2);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ViewGroup) search.findViewById(R.id.fragment_search_head_grid)).getChildAt(2).performClick();
        assertEquals(Arrays.asList("远方餐厅"), PosterListsTest.cards(search, 1));
        // Offline, a new home page shows the list it kept without asking again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("近邻咖啡", "远方餐厅"), PosterListsTest.cards(PosterListsTest.home(), 2));
    }
}
