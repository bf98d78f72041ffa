/*
 * Tests the settings screen under Robolectric: reaching it from home's drawer, whose header logs a
 * user in; the only-Wi-Fi switch; logout with and without a user; the version check; and the
 * change-password form. The login and change helpers each reset toasts, act, then wait for a new
 * toast or, at login, for the screen to finish.
 */
package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.EditText;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends StandIn {

    /**
     * Callers read a finished activity as a successful login, and a still-open one with a toast as
     * a refused one. Resetting toasts first keeps an earlier toast from ending the wait at once.
     */
    private LoginActivity login(Intent intent, String password) throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.mobile)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ShadowToast.reset();
        activity.findViewById(R.id.login).performClick();
        StandIn.runUntil(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    /**
     * Each call makes a new screen, so what it shows is read from stored state, not kept from an
     * earlier one.
     */
    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void theHomePagesDrawerOpensSettingsAndItsHeaderLogsAUserIn() throws Exception {
        ActivityController<PostersActivity> controller = Robolectric.buildActivity(PostersActivity.class).setup();
        PostersActivity home = controller.get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar_actionbar);
        // The navigation button is found by type among the toolbar's children, and clicking it
        // opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The drawer slides in as it is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // One draw into an offscreen 480x800 bitmap, then an idle, lets the slide run before
        // isDrawerOpen is checked.
        home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ViewGroup drawer = (ViewGroup) home.findViewById(R.id.navdrawer);
        // Drawer child 2 starts SettingActivity, and a new settings screen shows that same child
        // selected.
        drawer.getChildAt(2).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((ViewGroup) settings().findViewById(R.id.navdrawer)).getChildAt(2).isSelected());

        TextView header = (TextView) drawer.getChildAt(0);
        assertEquals("登录", header.getText().toString());
        // The header reads 登录 while nobody is logged in. Tapping it starts LoginActivity, whose
        // intent the helper then uses.
        header.performClick();
        assertTrue(login(shadowOf(home).getNextStartedActivity(), "secret1").isFinishing());
        // The name is checked only after home is paused and resumed, where the header is expected
        // to read the logged-in user again.
        controller.pause().resume();
        assertEquals("张三", header.getText().toString());
    }

    @Test
    public void onlyWiFiSurvivesARestartOfTheScreen() {
        // The second click, on a new screen, turns the switch off only if the first screen's
        // choice was stored and read back.
        settings().findViewById(R.id.switch_only_wifi).performClick();
        assertTrue(PrefUtils.getOnlyWiFi(context));
        settings().findViewById(R.id.switch_only_wifi).performClick();
        assertFalse(PrefUtils.getOnlyWiFi(context));
    }

    @Test
    public void logoutAfterConfirmEmptiesPrefsAndUsersAndGoesHome() throws Exception {
        login(new Intent(), "secret1");
        SettingActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_change_pwd).getVisibility());
        settings.findViewById(R.id.btnLogout).performClick();
        // The idle runs what confirming posts before prefs, the Users table and the started
        // activity are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", PrefUtils.getUserId(context));
        assertFalse(PrefUtils.isLoginSucceed(context));
        Cursor users = context.getContentResolver().query(PosterContract.Users.CONTENT_URI, null, null, null, null);
        assertEquals(0, users.getCount());
        assertEquals(PostersActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutHidesChangePasswordAndLogoutOnlyToasts() {
        SettingActivity settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.button_change_pwd).getVisibility());
        // The handlers are called directly with a null view. Logged out, logout only toasts and
        // change password opens LoginActivity.
        settings.btnLoginOut(null);
        assertEquals("您还未登录！", ShadowToast.getTextOfLatestToast());
        settings.btnChangePwd(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkVersionSaysLatestOrShowsTheUpdateDialog() throws Exception {
        settings().btnCheckVersion(null);
        StandIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("新版本：更快的搜索", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the served latest version set to 1.1, expected to match what the app sends, no
        // update is offered. A toast is polled because the earlier dialog is still the latest
        // dialog.
        server.latest.addProperty("version", "1.1");
        settings().btnCheckVersion(null);
        StandIn.runUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the first toast after tapping the view with id text. Resetting first keeps an
     * earlier attempt's toast from answering.
     */
    private static String change(ChangePwdActivity activity, String origin, String fresh, String confirm) throws Exception {
        ((EditText) activity.findViewById(R.id.pwd_origin)).setText(origin);
        ((EditText) activity.findViewById(R.id.pwd_new)).setText(fresh);
        ((EditText) activity.findViewById(R.id.pwd_confirm)).setText(confirm);
        ShadowToast.reset();
        activity.findViewById(R.id.text).performClick();
        StandIn.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePasswordChecksThenChangesItAndLogsOutTwiceInARow() throws Exception {
        login(new Intent(), "secret1");
        ChangePwdActivity activity = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        // Each case breaks one rule while the rest hold. abcde has 5 characters, one short, and
        // wrong1 passes the form only to be refused as the old password.
        assertEquals("请输入旧密码!", change(activity, "", "abcdef", "abcdef"));
        assertEquals("请输入新密码!", change(activity, "secret1", "", "abcdef"));
        assertEquals("请输入确认密码!", change(activity, "secret1", "abcdef", ""));
        assertEquals("新密码不能小于6位!", change(activity, "secret1", "abcde", "abcde"));
        assertEquals("两次密码输入不一致!", change(activity, "secret1", "abcdef", "abcdeg"));
        assertEquals("旧密码错误!", change(activity, "wrong1", "abcdef", "abcdef"));
        assertEquals("密码修改成功,请重新登录!", change(activity, "secret1", "abcdef", "abcdef"));
        assertFalse(PrefUtils.isLoginSucceed(context));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With the login intent reused, the old password no longer logs in and the new one does. A
        // fresh screen can then change the password again.
        assertFalse(login(login, "secret1").isFinishing());
        assertTrue(login(login, "abcdef").isFinishing());
        activity = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        assertEquals("密码修改成功,请重新登录!", change(activity, "abcdef", "ghijkl", "ghijkl"));
    }
}
