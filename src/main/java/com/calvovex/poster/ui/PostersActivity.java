/*
 * Shows home's poster list and refreshes it by sending an empty-keyword search for the current
 * location as a manual sync. Each new location fix triggers a refresh. When offline, the refresh
 * stops at once and a butter bar reports the lost network. The list padding, the shadow and the
 * spinner are moved below the action bar plus the butter bar whenever the bar shows or hides. Sync
 * failures arrive as ExceptionEvent and go to the butter bar, while JsonObject replies show error
 * toasts and confirm favorites.
 */
package com.calvovex.poster.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.sync.ExceptionEvent;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.widgets.DrawShadowFrameLayout;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.UIUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * The home page (首页) and launcher: the posters near the user, nearest first.
 */
public class PostersActivity extends BaseActivity {

    private PostersFragment mPostersFragment;
    /**
     * Null until the first fix; search then uses fallback coordinates.
     */
    private BDLocation mLocation;
    private View mButterBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posters);
        mButterBar = findViewById(R.id.butter_bar);
        mPostersFragment = (PostersFragment) getFragmentManager().findFragmentById(R.id.posters_fragment);
        registerHideableHeaderView(findViewById(R.id.headerbar));
        registerHideableHeaderView(mButterBar);
        setNeedRegister(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBarToolbar().setTitle(R.string.title_home);
        startLocService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume so the offset matches the butter bar's current visibility.
        updateFragContentTopClearance();
    }

    /**
     * The list, the shadow and the refresh spinner start below the action bar, and below the butter
     * bar while it shows.
     */
    private void updateFragContentTopClearance() {
        // With a 168px action bar and a 144px butter bar, the clearance is 312px while the bar
        // shows and 168px once it is gone.
        int clearance = UIUtils.calculateActionBarSize(this) + (mButterBar.getVisibility() == View.VISIBLE
                ? getResources().getDimensionPixelSize(R.dimen.butter_bar_height) : 0);
        setProgressBarTopWhenActionBarShown(clearance);
        ((DrawShadowFrameLayout) findViewById(R.id.main_content)).setShadowTopOffset(clearance);
        mPostersFragment.setContentTopClearance(clearance, isActionBarShown());
    }

    @Override
    protected void onLocated(BDLocation location) {
        super.onLocated(location);
        mLocation = location;
        // Each new fix reloads the list for the new place.
        requestDataRefresh();
    }

    @Override
    protected void requestDataRefresh() {
        super.requestDataRefresh();
        // Offline, the butter bar is shown and the spinner stopped, and no request is sent.
        if (!AndroidUtils.isOnline(this)) {
            onNetworkChange();
            onRefreshingStateChanged(false);
            return;
        }
        // The empty keyword asks for all posters, which the sync stores as home's list.
        search(this, "", mLocation);
    }

    /**
     * Searches the posters near the location for the keyword ("" for all); the sync stores them as
     * home's list, or for a keyword as the search list.
     */
    static void search(Context context, String keyword, BDLocation location) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        // The same fallback place as the other lists until a fix arrives.
        params.put("latitude", location == null ? "39.965903" : String.valueOf(location.getLatitude()));
        params.put("longitude", location == null ? "116.467448" : String.valueOf(location.getLongitude()));
        // Only the first page, at most 20 posters, is requested.
        params.put("page", "1");
        params.put("pageSize", "20");
        Bundle args = new Bundle();
        // The reply comes back as a JsonObject event carrying this API name.
        args.putString("arg_api_name", "/api/poster/search");
        args.putString("arg_params", new Gson().toJson(params));
        SyncHelper.requestManualSync(context, args);
    }

    @Override
    protected void onNetworkChange() {
        if (!AndroidUtils.isOnline(this)) {
            showButterBar(getString(R.string.error_network_unavailable));
        } else {
            // Hiding the bar shrinks the clearance, so it is recomputed right after.
            mButterBar.setVisibility(View.GONE);
            updateFragContentTopClearance();
        }
    }

    private void showButterBar(String message) {
        // The close button hides the bar and recomputes the clearance.
        UIUtils.setUpButterBar(mButterBar, message, getString(R.string.close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButterBar.setVisibility(View.GONE);
                updateFragContentTopClearance();
            }
        });
        updateFragContentTopClearance();
    }

    public void onEventMainThread(ExceptionEvent event) {
        // Removing it as sticky keeps the same error from showing again on a later registration.
        EventBus.getDefault().removeStickyEvent(event);
        showButterBar(event.errMessage);
        // A failed sync also ends the refresh spinner.
        onRefreshingStateChanged(false);
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject) {
        // Every reply is consumed whatever its API; a failure of any API shows its errorMsg, and
        // only a favorite success gets a toast.
        EventBus.getDefault().removeStickyEvent(jsonObject);
        if (!"success".equals(jsonObject.get("status").getAsString())) {
            Toast.makeText(this, jsonObject.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        } else if ("/api/poster/edit_favorite".equals(jsonObject.get("arg_api_name").getAsString())) {
            Toast.makeText(this, "收藏成功!", Toast.LENGTH_SHORT).show();
        }
        super.onEventMainThread(jsonObject);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // The swipe-to-refresh gesture starts only when the list is at its top.
        return mPostersFragment.canRecyclerViewScrollUp();
    }
}
