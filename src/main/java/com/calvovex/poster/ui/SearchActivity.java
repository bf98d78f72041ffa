/*
 * Shows three pages of SearchHeadFragment in a ViewPager and listens for String events that carry
 * a tapped keyword. For each keyword it starts the refresh spinner and requests a poster search
 * near the latest fix. This activity only removes the sticky JsonObject reply before the base
 * handler sees it.
 */
package com.calvovex.poster.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

/**
 * Pages of hot keywords above the posters that the tapped keyword finds.
 */
public class SearchActivity extends BaseActivity {
    /**
     * Each entry goes to its page as the "pager" argument, and the array's length is the page
     * count.
     */
    private static final String[] PAGES = {"one", "two", "three"};

    private BDLocation mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(R.string.title_search);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when a page's fragment doesn't exist
                // yet, so the arguments are set once, at creation.
                Fragment fragment = new SearchHeadFragment();
                Bundle args = new Bundle();
                args.putString("pager", PAGES[position]);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        setNeedRegister(true);
        startLocService();
    }

    @Override
    protected void onLocated(BDLocation location) {
        // Null until the first fix; search then falls back to fixed coordinates.
        mLocation = location;
    }

    /**
     * A keyword tapped on a page: search the posters for it.
     */
    public void onEventMainThread(String keyword) {
        // The spinner starts before the request; the base class's reply handling takes over after
        // that.
        onRefreshingStateChanged(true);
        PostersActivity.search(this, keyword, mLocation);
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject) {
        EventBus.getDefault().removeStickyEvent(jsonObject);
        super.onEventMainThread(jsonObject);
    }
}
