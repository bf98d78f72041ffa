package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends StandIn {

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

        Thread.sleep(5);
        grid.getChildAt(0).performClick();
        assertTrue(searchRow(activity)[0] > first);

        grid.getChildAt(2).performClick();
        StandIn.runUntil(() -> PosterListsTest.cards(activity, 1).get(0).equals("远方餐厅"));
    }
}
