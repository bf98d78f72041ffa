/*
 * Tests push handling. Each push is sent as a broadcast with a JSON payload in the data extra, and
 * the test reads back the notifications it posts. opened checks that exactly one notification
 * appears with the expected title and text, and returns the intent its PendingIntent would start.
 * type builds a payload whose alert mentions the type. The tests map each type to its screen,
 * check the two web types once a user is logged in, and check that broken or missing payloads fall
 * back to home or post nothing.
 */
package com.calvovex.poster.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.ui.FeedbackActivity;
import com.calvovex.poster.ui.MyFavoriteActivity;
import com.calvovex.poster.ui.MyPostersActivity;
import com.calvovex.poster.ui.PhotographActivity;
import com.calvovex.poster.ui.PostersActivity;
import com.calvovex.poster.ui.ResumeActivity;
import com.calvovex.poster.ui.SearchActivity;
import com.calvovex.poster.ui.WebViewActivity;
import com.calvovex.poster.util.PrefUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMsgReceiverTest extends StandIn {
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Sends the push as a broadcast and returns the notifications it shows. */
    private List<Notification> push(String data) {
        // Clearing first makes the returned list hold only this push's notifications.
        manager.cancelAll();
        Intent intent = new Intent("com.calvovex.poster.action.PUSH");
        if (data != null) intent.putExtra("com.avos.avoscloud.Data", data);
        context.sendBroadcast(intent);
        // Idling the main looper lets the receiver run before notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications();
    }

    /** The notification's intent, after checking its title and text. */
    private Intent opened(String data, String text) {
        List<Notification> shown = push(data);
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(context.getString(R.string.notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent reads the Intent that the PendingIntent was built with, without firing
        // it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Intent type(String type) {
        return opened("{\"alert\":\"看看" + type + "\",\"type\":\"" + type + "\"}", "看看" + type);
    }

    @Test
    public void eachTypeOpensItsScreen() {
        // Unknown types and the empty type open PostersActivity. So do EARNMONEY and ACCOMPLISH
        // while no user is logged in.
        Object[][] targets = {{"HOMEPAGE", PostersActivity.class}, {"SEARCH", SearchActivity.class},
                {"MYPOSTER", MyPostersActivity.class}, {"MYFAVORITE", MyFavoriteActivity.class},
                {"PUBLISH", PhotographActivity.class}, {"HELPME", ResumeActivity.class},
                {"FEEDBACK", FeedbackActivity.class}, {"OTHER", PostersActivity.class},
                {"EARNMONEY", PostersActivity.class}, {"ACCOMPLISH", PostersActivity.class}, {"", PostersActivity.class}};
        for (Object[] target : targets) {
            Intent intent = type((String) target[0]);
            assertEquals(((Class<?>) target[1]).getName(), intent.getComponent().getClassName());
            // Building each target with the notification's own intent checks that the screen
            // accepts those extras without finishing at once.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) target[1], intent).setup().get();
            assertTrue(target[0] + " opens", !screen.isFinishing());
        }
    }

    @Test
    public void loggedInEarnMoneyAndAccomplishOpenTheirWebPages() {
        // With a stored login and user id, the two web types open WebViewActivity instead of home,
        // and the user id goes into the ACCOMPLISH url.
        PrefUtils.setLoginSucceed(context, true);
        PrefUtils.setUserId(context, "u1");
        Intent earn = type("EARNMONEY");
        assertEquals(WebViewActivity.class.getName(), earn.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so 5 and 3 show that nav_index was actually set.
        assertEquals(5, earn.getIntExtra("nav_index", 0));
        Intent accomplished = type("ACCOMPLISH");
        assertEquals("http://poster.example/api/poster/helped?user_id=u1", accomplished.getStringExtra("url"));
        assertEquals(3, accomplished.getIntExtra("nav_index", 0));
        Robolectric.buildActivity(WebViewActivity.class, accomplished).setup();
    }

    @Test
    public void brokenJsonOpensHomeWithNoTextAndNoPayloadShowsNothing() {
        // Unparseable JSON still posts one notification, with empty text, that opens the home
        // screen.
        assertEquals(PostersActivity.class.getName(), opened("{broken", "").getComponent().getClassName());
        // A null or empty payload posts no notification at all.
        assertTrue(push(null).isEmpty());
        assertTrue(push("").isEmpty());
    }
}
