/*
 * Shared screen behaviour, which subclasses steer through overridable hooks. setContentView
 * decides for each screen whether its layout is wrapped in the navigation drawer, then connects an
 * optional swipe-refresh layout to requestDataRefresh and canSwipeRefreshChildScrollUp. onResume
 * refreshes the drawer header, registers for sticky EventBus events if setNeedRegister(true) was
 * called, and listens for connectivity changes; onPause undoes both registrations. A JsonObject
 * reply stops the refresh spinner, and startLocService passes the newest last-known location to
 * onLocated.
 */
package com.calvovex.poster.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.BatchUploadService;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.ImageLoader;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the app's screens: the toolbar as action bar, the navigation drawer, hideable header
 * views, pull-to-refresh, sticky EventBus registration while shown, network change (Wi-Fi starts the
 * drafts' upload) and location callbacks.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created once per activity in onCreate, for subclasses to load images with.
     */
    protected ImageLoader imageLoader;

    private Toolbar mActionBarToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Views that slide together with the action bar; null and duplicate registrations are ignored.
     */
    private final List<View> mHideableHeaderViews = new ArrayList<View>();
    private boolean mActionBarShown = true;
    /**
     * Stays false until setNeedRegister(true), and onResume registers only when it is set.
     */
    private boolean mNeedRegister;

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drafts held back until Wi-Fi go up when it connects.
            if (!isInitialStickyBroadcast() && AndroidUtils.isWiFi(context)) {
                BatchUploadService.startService(context);
            }
            onNetworkChange();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader(this);
    }

    /**
     * The home page and the screens of the drawer's items hold the navigation drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        // A screen with no drawer item gets its plain layout, with one exception: PostersActivity
        // is wrapped in the drawer as well.
        if (getSelfNavDrawerItem() == -1 && !(this instanceof PostersActivity)) {
            super.setContentView(layoutResID);
            getActionBarToolbar();
        } else {
            // The drawer is inflated without a parent, and the screen's layout is inserted at
            // index 0, the position DrawerLayout treats as main content beneath the drawer panel.
            mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.nav_drawer, null);
            mDrawerLayout.addView(getLayoutInflater().inflate(layoutResID, mDrawerLayout, false), 0);
            super.setContentView(mDrawerLayout);
            // Runs after the layout is in the window, because setupNavDrawer looks its views up by
            // id.
            setupNavDrawer();
        }
        // Only layouts with a swipe_refresh_layout get pull-to-refresh; the refresh helpers below
        // do nothing without one.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestDataRefresh();
                }
            });
            // The pull gesture starts only while this returns false, and the base version always
            // returns false.
            mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                    return canSwipeRefreshChildScrollUp();
                }
            });
        }
    }

    /**
     * The drawer's items, in the order of getSelfNavDrawerItem(): 我的收藏, 设置, 我的海报; the current
     * screen's is marked. The toolbar opens it unless the screen sets its own navigation.
     */
    private void setupNavDrawer() {
        // The layout must contain toolbar_actionbar; the toggle puts the drawer button on it.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getActionBarToolbar(),
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        ViewGroup drawer = (ViewGroup) findViewById(R.id.navdrawer);
        // Item i is child i + 1 of navdrawer, so children 1 to 3 are the three items.
        for (int i = 0; i < 3; i++) {
            final int item = i;
            drawer.getChildAt(item + 1).setSelected(item == getSelfNavDrawerItem());
            drawer.getChildAt(item + 1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    // Tapping the current screen's own item only closes the drawer.
                    if (item == getSelfNavDrawerItem()) return;
                    startActivity(item == 0 ? new Intent(BaseActivity.this, MyFavoriteActivity.class)
                            : item == 1 ? new Intent(BaseActivity.this, SettingActivity.class)
                            : MyPostersActivity.getCallingIntent(BaseActivity.this, 0));
                }
            });
        }
    }

    /**
     * The drawer's header: 登录, which opens login, or the logged in user's name.
     */
    private void updateNavDrawerHeader() {
        TextView header = (TextView) findViewById(R.id.navdrawer_header);
        // Runs on every onResume, so a login or logout made since the screen was last shown
        // updates the header.
        if (!PrefUtils.isLoginSucceed(this)) {
            header.setText(R.string.login);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    startActivity(LoginActivity.getCallingIntent(BaseActivity.this));
                }
            });
        } else {
            // Reads the stored user's user_fullname on the main thread; if there is no row, the
            // header is empty.
            Cursor cursor = getContentResolver().query(PosterContract.Users.buildUserUri(PrefUtils.getUserId(this)),
                    new String[]{"user_fullname"}, null, null, null);
            header.setText(cursor.moveToFirst() ? cursor.getString(0) : "");
            cursor.close();
            // Clearing the listener stops a logged-in header from opening login.
            header.setOnClickListener(null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Run after the state is restored, so the toggle's icon matches whether the drawer is
            // open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDrawerLayout != null) {
            updateNavDrawerHeader();
        }
        // The check skips a second registration, which EventBus refuses.
        if (mNeedRegister && !EventBus.getDefault().isRegistered(this)) {
            // registerSticky delivers the latest sticky events at once, so a reply that arrived
            // while the screen was paused is still handled.
            EventBus.getDefault().registerSticky(this);
        }
        // Registered in every onResume and unregistered in every onPause, so the pair stays
        // balanced.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mNetworkReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    /**
     * Registers the screen for sticky events each time it is shown.
     */
    protected void setNeedRegister(boolean needRegister) {
        mNeedRegister = needRegister;
    }

    protected Toolbar getActionBarToolbar() {
        // Found and installed as the support action bar on the first call, then cached; a layout
        // without it yields null, and the lookup repeats on each call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    protected void registerHideableHeaderView(View hideableHeaderView) {
        if (hideableHeaderView != null && !mHideableHeaderViews.contains(hideableHeaderView)) {
            mHideableHeaderViews.add(hideableHeaderView);
        }
    }

    /**
     * Slides the header views out of sight or back.
     */
    protected void onActionBarAutoShowOrHide(boolean shown) {
        mActionBarShown = shown;
        for (View view : mHideableHeaderViews) {
            // Hiding moves each view up by its bottom coordinate: a view whose bottom sits at 56
            // px moves to -56, just above the top.
            view.setTranslationY(shown ? 0 : -view.getBottom());
        }
    }

    protected boolean isActionBarShown() {
        return mActionBarShown;
    }

    /**
     * -1 means no drawer item; a screen returns 0, 1 or 2 for its own item.
     */
    protected int getSelfNavDrawerItem() {
        return -1;
    }

    /**
     * Delivers the last known fix through onLocated, or null when there is none, so the screens use
     * their fallback coordinates.
     */
    protected void startLocService() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = null;
        // Only enabled providers are asked, and the newest fix by time wins: gps at t=100 and
        // network at t=200 gives the network fix. Only latitude and longitude are copied into the
        // BDLocation.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        BDLocation fix = null;
        if (last != null) {
            fix = new BDLocation();
            fix.setLatitude(last.getLatitude());
            fix.setLongitude(last.getLongitude());
        }
        // onLocated runs synchronously, on the thread that called startLocService.
        onLocated(fix);
    }

    protected void onLocated(BDLocation location) {
    }

    protected void requestDataRefresh() {
        // The base version only shows the spinner; subclasses add the actual request.
        onRefreshingStateChanged(true);
    }

    protected void onRefreshingStateChanged(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    protected void enableDisableSwipeRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    protected void setProgressBarTopWhenActionBarShown(int progressBarTopWhenActionBarShown) {
        if (mSwipeRefreshLayout != null) {
            // The spinner travels from the given top to butter_bar_height below it.
            mSwipeRefreshLayout.setProgressViewOffset(false, progressBarTopWhenActionBarShown,
                    progressBarTopWhenActionBarShown + getResources().getDimensionPixelSize(R.dimen.butter_bar_height));
        }
    }

    protected void onNetworkChange() {
    }

    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    /**
     * A reply of the server ends the refresh.
     */
    public void onEventMainThread(JsonObject jsonObject) {
        // Any JsonObject reply stops the spinner, whichever api it answers.
        onRefreshingStateChanged(false);
    }
}
