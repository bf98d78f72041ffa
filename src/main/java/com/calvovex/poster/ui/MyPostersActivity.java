/*
 * Shows the user's own posters in four swipeable tabs: waiting to upload, waiting for review,
 * passed and not passed. Each tab is a PostersFragment that the inner adapter builds on demand
 * from an action string. onCreate wires the pager and tab strip, then asks SyncHelper for per-tab
 * counts. Replies come back as JsonObject events on the main thread, where the labels in titles
 * are rewritten and the tab strip redrawn. Swipe-to-refresh and location fixes both go through
 * requestDataRefresh into syncResource, which picks the API from menuPosition. The field index
 * holds the selected page for canSwipeRefreshChildScrollUp.
 */
package com.calvovex.poster.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.ExceptionEvent;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.event.ClearDraftHintEvent;
import com.calvovex.poster.ui.widgets.SlidingTabLayout;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.UIUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyPostersActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(MyPostersActivity.class);
    /**
     * Used as the key for the saved-state bundle and for every fragment's arguments.
     */
    private static final String ARG_MENU_POSITION = "menu_position";
    private static final String EXTRA_PAGE_INDEX = "page_index";


    ViewPager mViewPager = null;
    OurViewPagerAdapter mViewPagerAdapter = null;
    SlidingTabLayout mSlidingTabLayout = null;

    /**
     * Last fix passed to onLocated; while null, syncResource sends fixed fallback coordinates
     * instead.
     */
    private BDLocation mLocation;

    /**
     * Set only inside the adapter's getItem when that page's fragment is created; each stays null
     * until then, which canSwipeRefreshChildScrollUp checks.
     */
    private PostersFragment mDraftFrag;
    private PostersFragment mWaitFrag;
    private PostersFragment mMyPostersFrag;
    private PostersFragment mNotPassFrag;

    /**
     * Selected page, 0 to 3; set from the intent extra at start and then by the page listener.
     */
    private int index;
    /**
     * Tab labels in page order; the array length also fixes the adapter's page count. Entries 0 to
     * 3 are later replaced by "label;count" strings.
     */
    private String titles[];
    private String titlesCount[];

    private View mButterBar;

    /**
     * Only the value 2 selects the my_posters API and the up-arrow toolbar; any other value makes
     * syncResource use the search API.
     */
    private int menuPosition = 2;

    private boolean isLoadingAnimation;

    public void setIsLoadingAnimation(boolean isRefreshing) {
        isLoadingAnimation = isRefreshing;
    }

    public boolean getIsLoadingAnimation() {
        return isLoadingAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity keeps its saved value; a fresh start reads the "menu" extra,
        // defaulting to 2.
        if (savedInstanceState != null) {
            menuPosition = savedInstanceState.getInt(ARG_MENU_POSITION);
        } else {
            menuPosition = getIntent().getIntExtra("menu", 2);
        }

        setContentView(R.layout.activity_draft_posters);

        // Must be filled before the adapter is created, since its getCount and getPageTitle read
        // this array.
        titles = new String[] {
                getString(R.string.tab_wait_upload),
                getString(R.string.tab_wait_check),
                getString(R.string.tab_pass),
                getString(R.string.tab_not_pass)
        };

        mButterBar = findViewById(R.id.butter_bar);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // If the layout lacks either view, no adapter is set and index stays 0.
        if (mSlidingTabLayout != null && mViewPager != null) {
            // Custom tab view with title, hint, divider and count text
            mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator,
                    android.R.id.text1, R.id.hint, R.id.divider, R.id.count_text);

            mViewPagerAdapter = new OurViewPagerAdapter(getFragmentManager());
            mViewPager.setAdapter(mViewPagerAdapter);

            Intent intent = getIntent();
            if (intent != null) {
                // The start page comes from getCallingIntent's extra, default 0, and is set before
                // setViewPager so the tab strip starts on the same page.
                index = intent.getIntExtra(EXTRA_PAGE_INDEX, 0);
                mViewPager.setCurrentItem(index);
            }
            mSlidingTabLayout.setDistributeEvenly(true);

            mSlidingTabLayout.setViewPager(mViewPager);
            if (PrefUtils.isShowDraftHint(this)) {
            }

            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    index = position;
                    // Opening page 1 turns the draft hint preference off for good.
                    if (position == 1) PrefUtils.setShowDraftHint(getApplicationContext(), false);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Swipe-to-refresh is enabled only while the pager is idle, so a sideways drag
                    // between tabs cannot start a vertical refresh.
                    enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                }
            });
        }

        overridePendingTransition(0, 0);

        registerHideableHeaderView(findViewById(R.id.headerbar));

        registerHideableHeaderView(mButterBar);

        setNeedRegister(true);

        // Starts the count request; the reply is handled by onEventMainThread(JsonObject) under
        // the my_posters_count branch.
        getCount();
    }

    /**
     * Sends the device token to the count API through SyncHelper. This is not the adapter's
     * getCount, which returns the page count.
     */
    public void getCount(){
        Bundle args = new Bundle();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_token", PrefUtils.getDeviceTokenGuid(this));
        args.putString("arg_api_name", "/api/poster/my_posters_count");
        args.putString("arg_params", new Gson().toJson(params));
        SyncHelper.requestManualSync(this, args);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate so the chosen API and toolbar mode survive recreation.
        outState.putInt(ARG_MENU_POSITION, menuPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only for menuPosition 2 does the up arrow open PostersActivity and finish this one,
        // matching onBackPressed.
        if (menuPosition == 2){
            final Toolbar toolbar = getActionBarToolbar();
            toolbar.setNavigationIcon(R.drawable.ic_up);
            toolbar.setTitle(getString(R.string.titile_my_poster));
            toolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intentPosters = new Intent(MyPostersActivity.this, PostersActivity.class);
                            startActivity(intentPosters);
                            finish();
                        }
                    });
        }

        startLocService();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to PostersActivity and finishes this activity, instead of returning to
        // whatever started it.
        Intent intentPosters = new Intent(this, PostersActivity.class);
        startActivity(intentPosters);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invalidateOptionsMenu();
        checkShowNoNetworkButterBar();

        // Turns refresh back on in case a page drag was interrupted before the pager became idle
        // again.
        enableDisableSwipeRefresh(true);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Asks the fragment for the visible page whether its list can still scroll up. For
        // example, with index 2 and mMyPostersFrag built, its answer decides. If that page's
        // fragment was never created here, the base class decides.
        if (mDraftFrag != null && index == 0) return mDraftFrag.canRecyclerViewScrollUp();
        else if (mWaitFrag != null && index == 1) return mWaitFrag.canRecyclerViewScrollUp();
        else if (mMyPostersFrag != null && index == 2) return mMyPostersFrag.canRecyclerViewScrollUp();
        else if (mNotPassFrag != null && index == 3) return mNotPassFrag.canRecyclerViewScrollUp();
        return super.canSwipeRefreshChildScrollUp();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 2;
    }

    @Override
    protected void requestDataRefresh() {
        super.requestDataRefresh();
        // A pull-to-refresh always reloads from page 1.
        syncResource(1);
    }

    /**
     * Offline, no request is sent and the refreshing state is cleared at once. Online,
     * menuPosition 2 queries my_posters by device token; any other value runs a search with an
     * empty keyword and coordinates taken from mLocation or the fallback.
     */
    public void syncResource(int page) {

        invalidateOptionsMenu();
        boolean notHaveNetwork = checkShowNoNetworkButterBar();

        if (!notHaveNetwork) {
            Bundle args = new Bundle();
            HashMap<String, String> params = new HashMap<String, String>();

            if (menuPosition == 2) {
                args.putString("arg_api_name", "/api/poster/my_posters");
                params.put("device_token", PrefUtils.getDeviceTokenGuid(this));
            } else {
                args.putString("arg_api_name", "/api/poster/search");

                params.put("keyword", "");
                if (mLocation == null) {
                    params.put("latitude", "39.965903");
                    params.put("longitude", "116.467448");
                } else {
                    params.put("latitude", String.valueOf(mLocation.getLatitude()));
                    params.put("longitude", String.valueOf(mLocation.getLongitude()));
                }
            }
            params.put("page", String.valueOf(page));
            // Sends "2147483647" as the page size string.
            params.put("pageSize", Integer.toString(Integer.MAX_VALUE));
            args.putString("arg_params", new Gson().toJson(params));

            SyncHelper.requestManualSync(this, args);
        } else {
            // No request was sent, so no reply will end the refresh; it is turned off here.
            onRefreshingStateChanged(false);
        }
    }

    /**
     * Builds an intent whose page index onCreate reads to pick the first visible tab.
     */
    public static Intent getCallingIntent(Context context, int index) {
        final Intent detailIntent = new Intent(context, MyPostersActivity.class);
        detailIntent.putExtra(EXTRA_PAGE_INDEX, index);
        return detailIntent;
    }

    @Override
    protected void onNetworkChange() {
        checkShowNoNetworkButterBar();
    }

    @Override
    protected void onLocated(BDLocation location) {
        super.onLocated(location);

        // The new fix is stored before the refresh, so the following search request sends these
        // coordinates.
        mLocation = location;

        requestDataRefresh();
    }

    public void onEventMainThread(ExceptionEvent event) {
        // Removing the sticky event stops EventBus from delivering the same error again to a later
        // subscriber.
        EventBus.getDefault().removeStickyEvent(event);
        showExceptionButterBar(event);
    }

    /**
     * Like the handler above, it removes its sticky event so it is delivered only once.
     */
    public void onEventMainThread(ClearDraftHintEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (PrefUtils.isShowDraftHint(this)) {
        }
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject) {
        EventBus.getDefault().removeStickyEvent(jsonObject);
        if (jsonObject.get("status").getAsString().equals("success")){
            String api = jsonObject.get("arg_api_name").getAsString();
            if(api.equals("/api/poster/my_posters_count")){
                String countWait = jsonObject.get("countWait").getAsString();
                String countFail = jsonObject.get("countFail").getAsString();
                String countPass = jsonObject.get("countPass").getAsString();

                // The server counts go to pages 1 to 3 (countWait, countPass, countFail). For
                // example, countPass "12" gives the passed label followed by ";12". Page 0 is
                // counted locally in refreshTitle.
                titles[1] = getString(R.string.tab_wait_check)+";"+countWait;
                titles[2] = getString(R.string.tab_pass)+";"+countPass;
                titles[3] = getString(R.string.tab_not_pass)+";"+countFail;
                refreshTitle();
            } else if(api.equals("/api/poster/search")) {

            } else if(api.equals("/api/poster/edit_favorite")){
                Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
            } else if (api.equals("/api/poster/publish")) {
                Toast.makeText(this, getString(R.string.hint_commit_success), Toast.LENGTH_SHORT).show();
                // After a publish, the local draft count is redone and page 1 is reloaded.
                refreshTitle();
                syncResource(1);
            } else if (api.equals("/api/poster/my_posters")) {
                String status = jsonObject.get("status").getAsString();
                String errorMsg = status+"";
            }
        } else {
            Toast.makeText(this, jsonObject.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        }
        super.onEventMainThread(jsonObject);
    }

    /**
     * Counts rows in the local Shoots table for tab 0; for example, 3 rows give the wait-upload
     * label followed by ";3". The redraw also shows any labels the count reply has already
     * written. A null cursor leaves every label and the tab strip untouched.
     */
    public void refreshTitle() {
        Uri uri = PosterContract.Shoots.CONTENT_URI;
        Cursor cursor = getContentResolver().query(
                uri, null, null, null, null);
        if(cursor != null){
            int i = cursor.getCount();
            cursor.close();
            titles[0] = getString(R.string.tab_wait_upload)+";"+i;
            mSlidingTabLayout.titleRefresh();
        }
    }

    /**
     * Returns true when offline, after showing the bar with a close button. When online, it hides
     * the bar if visible, which also hides an exception message still on screen.
     */
    private boolean checkShowNoNetworkButterBar() {
        boolean offline = false;
        if (!AndroidUtils.isOnline(this)) {
            UIUtils.setUpButterBar(mButterBar, getString(R.string.error_network_unavailable),
                    getString(R.string.close), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mButterBar.setVisibility(View.GONE);
                        }
                    });
            offline = true;
        } else {
            if (mButterBar.getVisibility() == View.VISIBLE) {
                mButterBar.setVisibility(View.GONE);
            }
            offline = false;
        }
        return offline;
    }

    /**
     * Shows the sync error, stops the refreshing state, and hides the bar after 3000 ms unless it
     * was already closed. The Handler is created here on the main thread, so the delayed hide also
     * runs there.
     */
    private void showExceptionButterBar(ExceptionEvent exceptionEvent) {
        UIUtils.setUpButterBar(mButterBar, exceptionEvent.errMessage,
                getString(R.string.close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mButterBar.setVisibility(View.GONE);
                    }
                });

        invalidateOptionsMenu();
        onRefreshingStateChanged(false);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mButterBar.getVisibility() == View.VISIBLE) {
                    mButterBar.setVisibility(View.GONE);
                }
            }
        }, 3000);
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for that
     * page yet. The activity's fragment fields are therefore set only when a fragment is newly
     * made here.
     */
    private class OurViewPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentList = new LinkedList<>();

        public OurViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void init() {
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Each page gets its own action string and menu position 2; a position outside 0 to 3
            // returns null.
            if (position == 0) {
                mDraftFrag = new PostersFragment();
                Bundle args = new Bundle();
                args.putString("action", "load_draft_posters");
                args.putInt(ARG_MENU_POSITION, 2);
                mDraftFrag.setArguments(args);
                fragment = mDraftFrag;
            } else if (position == 1){
                mWaitFrag = new PostersFragment();
                Bundle args = new Bundle();
                args.putString("action", "load_wait_check_posters");
                args.putInt(ARG_MENU_POSITION, 2);
                mWaitFrag.setArguments(args);
                fragment = mWaitFrag;
            } else if (position == 2){
                mMyPostersFrag = new PostersFragment();
                Bundle args = new Bundle();
                args.putString("action", "load_pass_posters");
                args.putInt(ARG_MENU_POSITION, 2);
                mMyPostersFrag.setArguments(args);
                fragment = mMyPostersFrag;
            } else if (position == 3){
                mNotPassFrag = new PostersFragment();
                Bundle args = new Bundle();
                args.putString("action", "load_not_pass_posters");
                args.putInt(ARG_MENU_POSITION, 2);
                mNotPassFrag.setArguments(args);
                fragment = mNotPassFrag;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Four titles, so four pages.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    public String[] getTitleCount() {
        return titlesCount;
    }
}
