/*
 * Shows a grid of hot search keywords, with the string array chosen by the "pager" argument:
 * "two", "three", or the first set for anything else. Tapping a keyword saves it in the local
 * Search table and then posts the keyword as an EventBus event. The save is an upsert: an existing
 * row for that keyword gets a new update time, and otherwise a row is inserted. SearchQuery holds
 * the column list for the lookup query.
 */
package com.calvovex.poster.ui;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvovex.poster.R;
import com.calvovex.poster.io.model.SearchItem;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.ui.widgets.HotPositionsGridLayout;
import com.calvovex.poster.ui.widgets.OnItemClickedListener;

import de.greenrobot.event.EventBus;

public class SearchHeadFragment extends Fragment {

    private View header;

    /**
     * Read once in onCreate; onCreateView needs it to be non-null.
     */
    private String pager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            pager = arguments.getString("pager");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search_pager, container, false);
        header = view.findViewById(R.id.fragment_search_head_grid);
        String[] hotItems;
        if (pager.equals("two")) {
            hotItems = getActivity().getResources().getStringArray(R.array.hot_positions_two);
        } else if (pager.equals("three"))
            hotItems = getActivity().getResources().getStringArray(R.array.hot_positions_three);
        else hotItems = getActivity().getResources().getStringArray(R.array.hot_positions_one);
        ((HotPositionsGridLayout)header).bindData(hotItems);
        ((HotPositionsGridLayout)header).setOnItemClickedListener(new OnItemClickedListener() {
            @Override
            public void onItemClicked(String keyword) {
                // The keyword is stored before the event is posted.
                updateLocalRecords(keyword);
                EventBus.getDefault().post(keyword);
            }
        });
        return view;
    }

    /**
     * Null or empty keywords are ignored, and nothing happens once the fragment is detached.
     * Tapping "poster" twice leaves one row whose update time is that of the second tap.
     */
    public void updateLocalRecords(String keyword){
        if (keyword == null || keyword.isEmpty()) return;

        String selection = "search_keyword = ?";
        String[] args = {keyword};
        if (getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(
                    PosterContract.Search.CONTENT_URI,
                    SearchQuery.PROJECTION,
                    selection, args, null
            );

            assert cursor != null;

            SearchItem item = new SearchItem();
            item.keyword = keyword;
            item.updateTime = System.currentTimeMillis();

            // A first row means the keyword already exists, so only its time is updated.
            if (cursor.moveToNext()) {
                getActivity().getContentResolver().update(
                        PosterContract.Search.CONTENT_URI,
                        buildSearchItem(item), selection, args
                );
            } else {
                getActivity().getContentResolver().insert(
                        PosterContract.Search.CONTENT_URI,
                        buildSearchItem(item)
                );
            }

            cursor.close();
        }
    }

    /**
     * Both the update and the insert use the same two columns; the row id is left for the
     * provider.
     */
    private ContentValues buildSearchItem(SearchItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("search_keyword", item.keyword);
        contentValues.put("search_update_time", item.updateTime);
        return contentValues;
    }

    /**
     * Column index constants follow the PROJECTION order: _id is 0, the keyword 1 and the update
     * time 2.
     */
    private interface SearchQuery {
        String[] PROJECTION = {
                "_id",
                "search_keyword", "search_update_time"
        };

        int _ID = 0;
        int SEARCH_KEYWORD = 1;
        int SEARCH_UPDATE_TIME = 2;
    }
}
