/*
 * Shows the user's favorite posters in a PostersFragment, filled by a manual server sync that
 * starts once the device has been located. On creation it deletes the locally cached favorites
 * through the provider as a sync adapter. It also sets the fragment's favorite action to "cancel".
 * onLocated stores the location and calls requestDataRefresh, which calls syncResource(1). That
 * sends a get_favorite request with the device token, page, page size and coordinates, unless the
 * device is offline. Results arrive as EventBus events: a JsonObject response shows a toast for
 * edit_favorite outcomes, and an ExceptionEvent fills the butter bar. The butter bar's visibility
 * sets the top clearance for the progress bar, shadow and fragment content. Both back and up
 * return to PostersActivity.
 */
package com.calvovex.poster.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.ExceptionEvent;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.widgets.DrawShadowFrameLayout;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.UIUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class MyFavoriteActivity extends BaseActivity{

    /**
     * Looked up again from the fragment manager in onResume and updateFragContentTopClearance, so
     * the field tracks the currently attached fragment.
     */
    private PostersFragment favFragment;
    // location
    private BDLocation mLocation;

    private View mButterBar;

    private DrawShadowFrameLayout mDrawShadowFrameLayout;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 清空本地缓存的收藏数据
        int count = getContentResolver().delete(PosterContract.addCallerIsSyncAdapterParameter(PosterContract.Posters.CONTENT_FAVORITES_URI),
                null,
                null);
        Log.d("MyFavorite", "delete" + count);

        setContentView(R.layout.activity_my_favorite);

        mButterBar = findViewById(R.id.butter_bar);

        mDrawShadowFrameLayout = (DrawShadowFrameLayout) findViewById(R.id.main_content);

        overridePendingTransition(0, 0);

        registerHideableHeaderView(findViewById(R.id.headerbar));
        // The butter bar is registered alongside the header bar as a hideable header view.
        registerHideableHeaderView(mButterBar);
        setNeedRegister(true);
        favFragment = (PostersFragment) getFragmentManager()
                .findFragmentById(R.id.favorite_posters_fragment);
        // The value "cancel" matches the "action" that onEventMainThread checks when it words the
        // toast as a removal.
        favFragment.changeFavAction("cancel");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 在toolbar每个页面不一样
        Toolbar toolbar = getActionBarToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up behaves like back: CLEAR_TOP brings an existing PostersActivity forward and
                // removes activities above it, and finish closes this one.
                Intent intent = new Intent(MyFavoriteActivity.this, PostersActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish(); //这里返回,用finish其实是去到主页面
            }
        });

        // Location results arrive later in onLocated, which triggers the first sync.
        startLocService();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MyFavoriteActivity.this, PostersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish(); //这里返回,用finish其实是去到主页面
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        favFragment = (PostersFragment) getFragmentManager()
                .findFragmentById(R.id.favorite_posters_fragment);
        EventBus.getDefault().postSticky(new SimpleEvent(String.valueOf(0)));
        checkShowNoNetworkButterBar();
        updateFragContentTopClearance();

        enableDisableSwipeRefresh(true);

    }

    /**
     * 在butter bar中显示同步时的异常信息
     */
    public void onEventMainThread(ExceptionEvent exceptionEvent){
        // The sticky event is removed so it is not delivered again when the subscriber
        // re-registers.
        EventBus.getDefault().removeStickyEvent(exceptionEvent);
        showExceptionButterBar(exceptionEvent);
    }

    /**
     * 接收同步请求返回的结果事件
     */
    @Override
    public void onEventMainThread(JsonObject processResponse) {
        EventBus.getDefault().removeStickyEvent(processResponse);

        // Only a successful edit_favorite response shows a toast; other successful responses show
        // none. Any non-success status shows the server's errorMsg. The base handler runs
        // afterwards in every case.
        if (processResponse.get("status").getAsString().equals("success")) {
            if (processResponse.get("arg_api_name").getAsString().equals("/api/poster/edit_favorite")) {
                //收藏或者取消收藏成功
                //弹框提示收藏或取消收藏成功
                String msg = "收藏成功!";
                if(processResponse.get("action").getAsString().equals("cancel")){
                    msg = "取消收藏成功!";
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, processResponse.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        }
        super.onEventMainThread(processResponse);
    }

    /**
     * Returns true when offline. When offline it shows the bar with a close button; when online it
     * hides a visible bar. Top clearance is recomputed whenever the bar's visibility changes here.
     */
    private boolean checkShowNoNetworkButterBar() {
        boolean showNoNetworkButterBar = !AndroidUtils.isOnline(this);
        if (showNoNetworkButterBar) {
            UIUtils.setUpButterBar(mButterBar, getString(R.string.error_network_unavailable),
                    getString(R.string.close),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mButterBar.setVisibility(View.GONE);
                            updateFragContentTopClearance();
                        }
                    });
            updateFragContentTopClearance();
        } else {
            if (mButterBar.getVisibility() == View.VISIBLE) {
                mButterBar.setVisibility(View.GONE);
                updateFragContentTopClearance();
            }
        }
        return showNoNetworkButterBar;
    }

    private void showExceptionButterBar(ExceptionEvent exceptionEvent) {
        UIUtils.setUpButterBar(mButterBar, exceptionEvent.errMessage,
                getString(R.string.close),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mButterBar.setVisibility(View.GONE);
                    }
                });
        invalidateOptionsMenu();
        // Stops the refresh indicator, because the failed sync will not report completion
        // otherwise.
        onRefreshingStateChanged(false);
        // Created on the main thread by onEventMainThread, so the delayed runnable runs there.
        // After 3000 ms it hides the bar only if it is still visible, so an earlier close has no
        // side effect.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mButterBar.getVisibility() == View.VISIBLE) {
                    mButterBar.setVisibility(View.GONE);
                }
            }
        }, 3000L);
    }

    /**
     * Clearance is the action bar size plus the butter bar height when the bar is visible. For
     * example, 168 px plus 144 px gives 312 px for the progress bar, shadow and fragment content,
     * and 168 px when the bar is hidden.
     */
    private void updateFragContentTopClearance() {
        favFragment = (PostersFragment) getFragmentManager()
                .findFragmentById(R.id.favorite_posters_fragment);

        // Returns early when the fragment is not attached, leaving all offsets unchanged.
        if (favFragment == null) {
            return;
        }

        boolean butterShown = mButterBar != null
                && mButterBar.getVisibility() == View.VISIBLE;
        int actionBarClearance = UIUtils.calculateActionBarSize(this);

        setProgressBarTopWhenActionBarShown(
                actionBarClearance + (butterShown
                        ? getResources().getDimensionPixelSize(R.dimen.butter_bar_height)
                        : 0));

        mDrawShadowFrameLayout.setShadowTopOffset(
                actionBarClearance + (butterShown
                        ? getResources().getDimensionPixelSize(R.dimen.butter_bar_height) : 0));

        favFragment.setContentTopClearance(
                actionBarClearance + (butterShown ? getResources()
                        .getDimensionPixelSize(R.dimen.butter_bar_height) : 0), isActionBarShown());
    }

    @Override
    protected void onActionBarAutoShowOrHide(boolean shown) {
        super.onActionBarAutoShowOrHide(shown);
        mDrawShadowFrameLayout.setShadowVisible(shown, shown);
    }


    @Override
    protected void onLocated(BDLocation location) {
        //定位后去服务器拉取数据
        super.onLocated(location);
        mLocation = location;
        requestDataRefresh();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 0;
    }

    @Override
    protected void requestDataRefresh() {
        super.requestDataRefresh();
        // A refresh always restarts from page 1.
        syncResource(1);
    }

    /**
     * Syncs only when online; otherwise it just stops the refresh indicator. The request travels
     * as a Bundle holding the API name and the parameters as one JSON string. The page size is
     * fixed at 50.
     */
    public void syncResource(int page){
        invalidateOptionsMenu();

        if (!checkShowNoNetworkButterBar()) {
            Bundle args = new Bundle();
            HashMap<String, String> params = new HashMap<String, String>();
            args.putString("arg_api_name", "/api/poster/get_favorite");
            params.put("device_token", PrefUtils.getDeviceTokenGuid(this));

            //这里page多了个参数
            params.put("page", String.valueOf(page));
            params.put("pageSize", "50");
            if( mLocation == null){
                //测试环境假设
                params.put("latitude", "39.965903");
                params.put("longitude", "116.467448");
            } else {
                params.put("latitude", String.valueOf(mLocation.getLatitude()));
                params.put("longitude", String.valueOf(mLocation.getLongitude()));
            }

            // Gson serializes the HashMap into a single JSON object of string values, for example
            // {"page":"1","pageSize":"50",...}, with no fixed key order.
            args.putString("arg_params", new Gson().toJson(params));
            SyncHelper.requestManualSync(this, args);
        } else {
            onRefreshingStateChanged(false);
        }
    }

    @Override
    protected void onNetworkChange() {
        // Only updates the butter bar and does not start a sync when the connection returns.
        checkShowNoNetworkButterBar();

    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Swipe-to-refresh asks the fragment's list whether it can scroll up, and falls back to
        // the base behaviour when no fragment is attached.
        return favFragment != null ? favFragment.canRecyclerViewScrollUp() : super.canSwipeRefreshChildScrollUp();
    }
}
