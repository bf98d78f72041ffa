/*
 * Robolectric tests for login, the feedback conversation, background polling and several
 * display-only activities. Each test checks both the screen and what reached the inherited
 * `server` object or the preferences. Helpers build an activity, act on it, then call
 * `StandIn.runUntil` until an asynchronous result shows, so assertions run only after background
 * work has landed. `feedback` seeds `server.feedbacks` with records aged relative to now, which
 * the time-label checks depend on. `poll` installs a recording `PollingHelper` on `PollingService`
 * before starting it, so polling results are seen only through that static hook.
 */
package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.util.PollingHelper;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountAndFeedbackTest extends StandIn {

    /**
     * Types the credentials and clicks login, then waits until the activity finishes or any toast
     * appears. Either condition ends the wait, so callers must check which one happened.
     */
    private LoginActivity login(String mobile, String password) throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null toast covers the failure path; without it a rejected login would give
                // the wait nothing to stop on.
                return activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return activity;
    }

    @Test
    public void loginWithTheRightPasswordStoresTheUserAndFinishes() throws Exception {
        // Success leaves three traces: the activity finishes, preferences hold the login flag and
        // user id, and the user row reaches the content provider under that id.
        assertTrue(login("13800000001", "secret1").isFinishing());
        assertTrue(PrefUtils.isLoginSucceed(context));
        assertEquals("u1", PrefUtils.getUserId(context));
        Cursor cursor = context.getContentResolver().query(PosterContract.Users.buildUserUri("u1"),
                new String[]{"user_mobile"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("13800000001", cursor.getString(0));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheServersMessage() throws Exception {
        assertFalse(login("13800000001", "wrong").isFinishing());
        // The toast is compared verbatim with the server's reply message, so the activity must
        // show that text rather than wording of its own.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtils.isLoginSucceed(context));
    }

    /**
     * Builds one feedback record tied to this device's token. `created` is now minus `age` in
     * milliseconds, and `fromadmin` 1 or 0 marks the author. Records are appended, so an index
     * into server.feedbacks follows insertion order.
     */
    private void feedback(String content, long age, int fromAdmin) {
        JsonObject feedback = new JsonObject();
        feedback.addProperty("device_token", PrefUtils.getDeviceTokenGuid(context));
        feedback.addProperty("content", content);
        feedback.addProperty("created", System.currentTimeMillis() - age);
        feedback.addProperty("fromadmin", fromAdmin);
        feedback.addProperty("photo", "");
        server.feedbacks.add(feedback);
    }

    /**
     * Lays the list out first so its child views exist, then reads the text at `id` from each
     * attached child. Only laid-out children are read, not every adapter item.
     */
    private static List<String> texts(RecyclerView list, int id) {
        StandIn.layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void feedbackShowsTheConversationAndListsASentMessage() throws Exception {
        // The ages fall into three label buckets: 400 days gives a full date, 5 minutes 5 seconds
        // gives a minutes label, and 10 seconds gives the newest label.
        feedback("很久以前的回复", 400L * 24 * 3600 * 1000, 1);
        feedback("五分钟前的回复", 5 * 60 * 1000 + 5000, 1);
        feedback("刚发的问题", 10 * 1000, 0);
        final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent().putExtra("poster_id", "near")).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        // Type 0 and type 1 separate the user's own message from an admin reply. The 10-second-old
        // user message sits at position 0, so the list runs newest first.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        List<String> times = texts(list, R.id.time);
        assertEquals("刚刚", times.get(0));
        assertEquals("5分钟前", times.get(1));
        // A record 400 days old falls back to a year-month-day label; the regex checks only its
        // shape, not a particular date.
        assertTrue(times.get(2).matches("\\d{4}年\\d{2}月\\d{2}日"));

        ((EditText) activity.findViewById(R.id.input)).setText("我有话要说");
        activity.findViewById(R.id.send).performClick();
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four items means the three seeded records plus the one just sent.
                return list.getAdapter().getItemCount() == 4;
            }
        });
        // The sent text shows at position 0, the newest end. The server received it as the fourth
        // feedback, carrying the poster_id extra from the launch intent.
        assertEquals("我有话要说", texts(list, R.id.content).get(0));
        assertEquals("near", server.feedbacks.get(3).get("poster_id").getAsString());
        // Opening the conversation must register the activity itself as the static polling helper.
        assertSame(activity, PollingService.pollingHelper);
    }

    @Test
    public void aReplyAddedWhileTheConversationIsOpenShowsOnceTheAlarmPolls() throws Exception {
        feedback("刚发的问题", 60000, 0);
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.list_view);
        // Only one record exists at first, so a count of 1 means the initial load has finished.
        StandIn.runUntil(() -> list.getAdapter().getItemCount() == 1);
        // This reply is added after loading, so it can appear only through a later poll.
        feedback("管理员的回复", 1000, 1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm by hand, which stands for the periodic poll while the
        // conversation is open.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        StandIn.runUntil(() -> list.getAdapter().getItemCount() == 2);
        controller.pause().stop().destroy();
        // Once the activity is destroyed no alarm may remain scheduled, so closing the
        // conversation has to cancel polling.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /**
     * Records every newest time handed to the helper, runs the service once, then gives it 20
     * rounds of a 50 ms sleep plus a main-looper idle. That is about one second for background
     * work and main-thread posts to finish. Whatever was recorded by then is returned.
     */
    private List<Long> poll() throws Exception {
        final List<Long> times = new ArrayList<>();
        PollingService.setPollingHelper(new PollingHelper() {
            @Override
            public void getNewestTime(long newestTime) {
                times.add(newestTime);
            }
        });
        StandIn.runService(new Intent(context, PollingService.class));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return times;
    }

    @Test
    public void pollingHandsTheNewestTimeToItsHelperAndIsSilentOtherwise() throws Exception {
        // With nothing seeded, the helper is never called.
        assertTrue(poll().isEmpty());
        feedback("旧的", 60000, 1);
        feedback("新的", 1000, 0);
        // The second record is newer (1000 ms old against 60000 ms). Its `created` value is what
        // the helper must receive, whichever side wrote it.
        long newest = server.feedbacks.get(1).get("created").getAsLong();
        assertEquals(newest, (long) poll().get(0));
        // Once the server is stopped, a failed poll must also record nothing.
        server.stop();
        assertTrue(poll().isEmpty());
    }

    @Test
    public void pagesShowWhatTheirIntentsCarry() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "http://poster.example/help").putExtra("title", "使用帮助")).setup().get();
        assertEquals("http://poster.example/help", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("使用帮助", web.getSupportActionBar().getTitle());

        ViewPagerActivity pictures = Robolectric.buildActivity(ViewPagerActivity.class,
                new Intent().putExtra("posters", new String[]{"a.jpg", "b.jpg", "c.jpg"})).setup().get();
        // The pager holds one page per entry in the `posters` array.
        assertEquals(3, ((ViewPager) pictures.findViewById(R.id.pager)).getAdapter().getCount());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("海报 1.1", ((TextView) about.findViewById(R.id.text)).getText().toString());
        assertEquals("关于我们", about.getSupportActionBar().getTitle());

        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent().putExtra("gps", new String[]{"116.4", "39.9"})).setup().get();
        map.findViewById(R.id.open_map).performClick();
        // The `gps` array is read as longitude then latitude: {"116.4", "39.9"} becomes
        // "geo:39.9,116.4".
        assertEquals("geo:39.9,116.4", shadowOf(map).getNextStartedActivity().getData().toString());
    }
}
