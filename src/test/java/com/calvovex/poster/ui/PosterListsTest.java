/*
 * Tests the poster lists: home ordering by distance, adding and removing favorites, My Posters
 * tabs with their counts, the actions on a card, and the offline banner. `setUp` fixes a
 * last-known GPS location, so "nearest first" has a fixed reference point. The static helpers
 * `cards`, `list` and `home` find and read a screen's RecyclerView and are also used from
 * PhotographActivityTest. Most tests seed `server` or the Shoots table, open an activity, wait for
 * a card count, then act on a card view.
 */
package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PosterListsTest extends StandIn {

    @Before
    public void setUp() throws Exception {
        // The GPS provider is enabled and this location becomes its last known one, stamped with
        // the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9661);
        here.setLongitude(116.4675);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The shop names the list shows once it holds count cards. */
    static List<String> cards(final Activity activity, final int count) throws Exception {
        // Waits for the adapter count to equal `count` exactly; a count that is never reached
        // leaves the wait unsatisfied. It then lays the list out and reads `shop_name` from each
        // attached child.
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(activity).getAdapter().getItemCount() == count;
            }
        });
        RecyclerView list = StandIn.layout(list(activity));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.shop_name)).getText().toString());
        }
        return names;
    }

    /**
     * Inside a ViewPager, finds the current page's fragment by the
     * "android:switcher:<pagerId>:<position>" tag that FragmentPagerAdapter gives its pages.
     * Without a pager, it uses posters_fragment when that view exists and otherwise
     * favorite_posters_fragment.
     */
    static RecyclerView list(Activity activity) {
        View pager = activity.findViewById(R.id.view_pager);
        if (pager != null) {
            return (RecyclerView) activity.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId()
                    + ":" + ((android.support.v4.view.ViewPager) pager).getCurrentItem()).getView();
        }
        return (RecyclerView) activity.findViewById(R.id.posters_fragment) != null
                ? (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.posters_fragment).getView()
                : (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.favorite_posters_fragment).getView();
    }

    static PostersActivity home() {
        // Starts PostersActivity with the package's launch intent, as opening the app from the
        // launcher would.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return (PostersActivity) Robolectric.buildActivity(PostersActivity.class, launcher).setup().get();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeListsThePassedPostersNearTheUserNearestFirst() throws Exception {
        PostersActivity home = home();
        assertEquals("首页", home.getSupportActionBar().getTitle().toString());
        // Two cards, ordered by distance from the location set in setUp.
        List<String> names = cards(home, 2);
        assertEquals("近邻咖啡", names.get(0));
        assertEquals("远方餐厅", names.get(1));
    }

    @Test
    public void longPressAddsAFavoriteThatMyFavoritesListsAndCancels() throws Exception {
        PostersActivity home = home();
        cards(home, 2);
        // A long press on the first card adds it as a favorite. The wait checks the server's
        // favorites under this device's token.
        list(home).getChildAt(0).performLongClick();
        final String device = PrefUtils.getDeviceTokenGuid(context);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.favorites.containsKey(device) && server.favorites.get(device).contains("near");
            }
        });
        MyFavoriteActivity favorites = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        assertEquals("我的收藏", favorites.getSupportActionBar().getTitle().toString());
        assertEquals("近邻咖啡", cards(favorites, 1).get(0));
        // A long press in My Favorites removes it: the device's set empties and the removal toast
        // shows.
        list(favorites).getChildAt(0).performLongClick();
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.favorites.get(device).isEmpty() && "取消收藏成功!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Starts from a fixed record with gps, one picture and created 1. The id serves as both
     * poster_id and shop_name, so the tab checks can match cards by id. The device token marks the
     * poster as this device's.
     */
    private void myPoster(String id, int status) {
        JsonObject poster = new JsonParser().parse("{\"gps\":[116.4,39.9],\"pics\":[\"a.jpg\"],\"created\":1}").getAsJsonObject();
        poster.addProperty("poster_id", id);
        poster.addProperty("shop_name", id);
        poster.addProperty("status", status);
        poster.addProperty("device_token", PrefUtils.getDeviceTokenGuid(context));
        server.posters.add(poster);
    }

    @Test
    public void myPostersTabsCarryTheCountsAndShowTheirOwnStatus() throws Exception {
        myPoster("等审核", 1);
        myPoster("通过一", 2);
        myPoster("通过二", 2);
        myPoster("没通过", 3);
        // A Shoots row is a local draft, and it lands in the first tab.
        ContentValues draft = new ContentValues();
        draft.put("shoot_id", "draft");
        draft.put("shoot_shop_name", "草稿店");
        draft.put("shoot_gps", "[116.4, 39.9]");
        context.getContentResolver().insert(PosterContract.Shoots.CONTENT_URI, draft);
        final MyPostersActivity activity = Robolectric.buildActivity(MyPostersActivity.class,
                MyPostersActivity.getCallingIntent(context, 3)).setup().get();
        assertEquals(3, activity.mViewPager.getCurrentItem());
        // The sliding tab strip's first child holds one view per tab, each with its own
        // count_text.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tab 2 showing "2", for the two status-2 posters, is the sign that the counts
                // have loaded.
                return "2".equals(((TextView) tabs.getChildAt(2).findViewById(R.id.count_text)).getText().toString());
            }
        });
        // Expected per tab: draft 1, status 1 one, status 2 two, status 3 one. Each tab's first
        // card should be the poster with that status.
        String[] counts = {"1", "1", "2", "1"};
        String[] names = {"草稿店", "等审核", "通过一", "没通过"};
        for (int i = 0; i < 4; i++) {
            assertEquals(counts[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.count_text)).getText().toString());
            tabs.getChildAt(i).performClick();
            // Clicking a tab and laying out the pager makes the new page current, so `list` picks
            // that page's fragment; tab 2 needs two cards.
            StandIn.layout(activity.findViewById(R.id.view_pager));
            assertEquals(names[i], cards(activity, i == 2 ? 2 : 1).get(0));
        }
    }

    @Test
    public void cardActionsCallOpenPicturesReportShareAndMap() throws Exception {
        PostersActivity home = home();
        cards(home, 2);
        View card = list(home).getChildAt(0);
        card.findViewById(R.id.phone_call).performClick();
        // The phone action dials the poster's number as a tel: uri.
        assertEquals("tel:010-2222", shadowOf(home).getNextStartedActivity().getData().toString());
        card.performClick();
        // Tapping a card opens pictures with a `posters` array of one image.
        assertEquals(1, shadowOf(home).getNextStartedActivity().getStringArrayExtra("posters").length);

        card.findViewById(R.id.more).performClick();
        // Popup item 0 of the card's more-menu opens a bottom-sheet dialog of report reasons.
        popupItem(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> reasons = findAdapterView(sheet.getWindow().getDecorView());
        // Clicks the reason at position 1, whose id is R.id.liar. The report must reach the server
        // as one `helped` entry plus one feedback.
        reasons.performItemClick(null, 1, R.id.liar);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.helped.size() == 1 && server.feedbacks.size() == 1;
            }
        });
        assertEquals("骗子", server.feedbacks.get(0).get("content").getAsString());
        // The feedback carries the reason text and the card's poster_id.
        assertEquals("near", server.feedbacks.get(0).get("poster_id").getAsString());

        card.findViewById(R.id.more).performClick();
        popupItem(1).performClick();
        // Popup item 1 shares through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        card.findViewById(R.id.more).performClick();
        popupItem(2).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Popup item 2 opens MapActivity with a `gps` array whose first element is the longitude.
        assertEquals("116.4675", map.getStringArrayExtra("gps")[0]);
    }

    /**
     * Takes the application's latest popup window and builds the row view at `position` through
     * its adapter. It then returns that row's popup_item child for the test to click.
     */
    private static View popupItem(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(R.id.list_view);
        return items.getAdapter().getView(position, null, items).findViewById(R.id.popup_item);
    }

    /**
     * Depth-first search that returns the first AdapterView at or below `view`, or null if there
     * is none.
     */
    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void offlineShowsTheButterBar() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyFavoriteActivity favorites = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.butter_bar).getVisibility());
        assertEquals("网络不可用", ((TextView) favorites.findViewById(R.id.butter_bar_text)).getText().toString());
        // While offline, the banner shows the no-network text and no favorites request reaches the
        // server.
        assertTrue(server.favorites.isEmpty());
    }
}
