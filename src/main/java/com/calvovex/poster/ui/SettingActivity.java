/*
 * Settings screen: it toggles an only-Wi-Fi preference through a SlideSwitch and shows the
 * change-password and logout buttons only while PrefUtils reports a successful login. Buttons in
 * the layout call the public handlers that take a View, which run logout, password change,
 * feedback, help, about and version-check actions. The version check sends a request through
 * SyncHelper, and onEventMainThread turns JsonObject events carrying status, update, updates and
 * url fields into a toast or a download dialog. Logout clears the stored users, resets the login
 * flag and returns to PostersActivity. A SimpleEvent whose message is "finish" closes the screen.
 */
package com.calvovex.poster.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.widgets.DrawShadowFrameLayout;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.widget.SlideSwitch;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class SettingActivity extends BaseActivity implements SlideSwitch.SlideListener{

    private DrawShadowFrameLayout mDrawShadowFrameLayout;
    /**
     * Filled by btnCheckVersion from the installed package's versionName just before it is sent as
     * the version parameter.
     */
    private String currentVersion = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mDrawShadowFrameLayout = (DrawShadowFrameLayout) findViewById(R.id.main_content);
        overridePendingTransition(0, 0);
        registerHideableHeaderView(findViewById(R.id.headerbar));
        setNeedRegister(true);

        // The switch starts in the stored state, and later slides call open or close below, which
        // write the preference back.
        SlideSwitch onlyWiFiSwitch = (SlideSwitch) findViewById(R.id.switch_only_wifi);
        onlyWiFiSwitch.setSlideListener(this);
        boolean onlyWiFi = PrefUtils.getOnlyWiFi(this);
        onlyWiFiSwitch.setState(onlyWiFi);

        Button btnChangePwd = (Button)findViewById(R.id.button_change_pwd);
        Button btnLogout =(Button)findViewById(R.id.btnLogout);
        // 本地登录
        if (!PrefUtils.isLoginSucceed(this)){
            // Without a successful login both account buttons are hidden, and btnLoginOut and
            // btnChangePwd still check the flag themselves when clicked.
            btnChangePwd.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
        }else{
            btnChangePwd.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
        }
        // The action bar may be absent, so the custom title view is set only when one exists.
        ActionBar bar = getSupportActionBar();
        if (bar != null){
            bar.setCustomView(R.layout.setting_textview);
        }
    }// onCreate

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = getActionBarToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setTitle("设置");

        // The up arrow does not pop the back stack: it starts PostersActivity and finishes this
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PostersActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    protected void onActionBarAutoShowOrHide(boolean shown) {
        super.onActionBarAutoShowOrHide(shown);
        // Both shadow flags take the shown value, so hiding the header also hides its shadow.
        mDrawShadowFrameLayout.setShadowVisible(shown, shown);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 1;
    }

    /**
     * When logged in this asks for confirmation first; otherwise it only shows a not-logged-in
     * toast and changes nothing.
     */
    public void btnLoginOut(View view){
        if (PrefUtils.isLoginSucceed(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("确认退出登录？")
                    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dump preference
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Preferences are dumped before the login flag is cleared below, so
                            // the dump still holds the logged-in state; then every row of the
                            // users table is deleted (null selection means no filter).
                            AndroidUtils.dumpPreferences(sp);

                            // delete data
                            getContentResolver().delete(PosterContract.Users.CONTENT_URI, null, null);

                            // no login
                            PrefUtils.setLoginSucceed(SettingActivity.this, false);

                            // goto Posters
                            Intent intent = new Intent(SettingActivity.this, PostersActivity.class);
                            // CLEAR_TOP removes activities above an existing PostersActivity in
                            // the task, and finish() drops this screen too, so back does not
                            // return to settings after logout.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.show();
        }else{
            Toast.makeText(this, "您还未登录！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void open() {
        // Slide callbacks: sliding on stores true and sliding off stores false, both through
        // changeOnlyWiFiConfig.
        changeOnlyWiFiConfig(true);
    }

    @Override
    public void close() {
        changeOnlyWiFiConfig(false);
    }

    private void changeOnlyWiFiConfig(boolean isOnlyWiFi){
        PrefUtils.setOnlyWiFi(this, isOnlyWiFi);
    }

    /**
     * Without a login the same button opens LoginActivity through its calling intent instead of
     * the password screen.
     */
    public void btnChangePwd(View view){
        // 本地登录
        if (PrefUtils.isLoginSucceed(this)){
            Intent intent = new Intent(this, ChangePwdActivity.class);
            startActivity(intent);
        }else{
            Intent intent = LoginActivity.getCallingIntent(this);
            startActivity(intent);
        }
    }

    public void btnFeedback(View view){
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Reads versionName, packs the API path and a JSON object of platform and version into the
     * Bundle keys arg_api_name and arg_params, and hands them to SyncHelper.requestManualSync;
     * nothing is shown here until an event arrives.
     */
    public void btnCheckVersion(View view){
        Context context = getApplicationContext();

        // 获取APP版本
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            currentVersion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle args = new Bundle();
        args.putString("arg_api_name", "/api/sys/updates");
        HashMap<String,String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("version", currentVersion);
        // Example: with versionName 1.2 the params serialize to
        // {"platform":"android","version":"1.2"}, with key order depending on the HashMap.
        args.putString("arg_params", new Gson().toJson(params));

        SyncHelper.requestManualSync(this, args);
    }

    public void btnUserHelp(View view){
        WebViewActivity.actionViewUrl(this, "http://app.example/api/sys/disp_help", "使用帮助");
    }

    /**
     * 关于我们
     */
    public void btnAboutUs(View view){
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject){
        // The sticky event is removed first so that EventBus does not deliver it again to a
        // subscriber registered later.
        EventBus.getDefault().removeStickyEvent(jsonObject);

        // Fields read: status; on success, update, and when update is not "false", also updates
        // and url; on failure, errorMsg.
        String status = jsonObject.get("status").getAsString();
        if(status.equals("success")){
            String updateFlag = "false";
            String isUpdateString = jsonObject.get("update").getAsString();
            // Only the exact string "false" counts as no update; any other value, such as "true",
            // opens the dialog.
            if(updateFlag.equals(isUpdateString)){
                Toast.makeText(this,"已经是最新版本",Toast.LENGTH_SHORT).show();
            }
            else{
                String updateContent = jsonObject.get("updates").getAsString();
                String urlString = jsonObject.get("url").getAsString();

                tryShowVersionDialog(updateContent, urlString);
            }
        }else{
            Toast.makeText(this, jsonObject.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        }
        // The base handler still receives every event after this one.
        super.onEventMainThread(jsonObject);
    }

    /**
     * The positive button opens url with ACTION_VIEW through an app chooser, and the negative
     * button only dismisses.
     */
    private void tryShowVersionDialog(String updateContent, final String url){
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("更新提示")
                .setMessage(updateContent)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(Intent.createChooser(intent, "选择应用, 打开下载地址"));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * EventBus calls this on the posting thread; only the message "finish" closes the screen, and
     * any other message is just removed from the sticky store.
     */
    public void onEvent(SimpleEvent event){
        EventBus.getDefault().removeStickyEvent(event);
        String msg = event.eventMessage;
        if ("finish".equals(msg)){
            finish();
        }
    }
}
