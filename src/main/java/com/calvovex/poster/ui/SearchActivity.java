package com.calvovex.poster.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.sync.SyncHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Pages of hot keywords above the posters that the tapped keyword finds.
 */
public class SearchActivity extends BaseActivity {
    private static final String[] PAGES = {"one", "two", "three"};

    private BDLocation mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getActionBarToolbar().setTitle(R.string.title_search);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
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
        mLocation = location;
    }

    /**
     * A keyword tapped on a page: search the posters for it.
     */
    public void onEventMainThread(String keyword) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        params.put("latitude", mLocation == null ? "39.965903" : String.valueOf(mLocation.getLatitude()));
        params.put("longitude", mLocation == null ? "116.467448" : String.valueOf(mLocation.getLongitude()));
        params.put("page", "1");
        params.put("pageSize", "20");
        Bundle args = new Bundle();
        args.putString("arg_api_name", "/api/poster/search");
        args.putString("arg_params", new Gson().toJson(params));
        onRefreshingStateChanged(true);
        SyncHelper.requestManualSync(this, args);
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject) {
        EventBus.getDefault().removeStickyEvent(jsonObject);
        super.onEventMainThread(jsonObject);
    }
}
