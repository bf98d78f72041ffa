/*
 * Collects the old, new and confirm passwords from three fields, checks them locally, then posts
 * them to the server's change_password endpoint on a background AsyncTask. The task passes the
 * response body back through the TaskHelper.process callback on the main thread. There the JSON
 * "status" decides between showing the server's error message and a logout sequence: opening
 * LoginActivity, clearing the users table, marking login as not succeeded and posting a sticky
 * "finish" event. The toolbar's text view acts as the commit button, and the navigation icon just
 * finishes the activity.
 */
package com.calvovex.poster.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.widgets.DrawShadowFrameLayout;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.TaskHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity implements TaskHelper {

    private DrawShadowFrameLayout mDrawShadowFrameLayout;
    private EditText pwdOrigin;
    private EditText pwdNew;
    private EditText pwdConfirm;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        // Kept so onActionBarAutoShowOrHide can toggle the shadow together with the action bar.
        mDrawShadowFrameLayout = (DrawShadowFrameLayout) findViewById(R.id.main_content);
        overridePendingTransition(0, 0);
        registerHideableHeaderView(findViewById(R.id.headerbar));
        setNeedRegister(true);
        pwdOrigin = (EditText) findViewById(R.id.pwd_origin);
        pwdNew = (EditText) findViewById(R.id.pwd_new);
        pwdConfirm = (EditText) findViewById(R.id.pwd_confirm);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 在toolbar每个页面不一样
        Toolbar toolbar = getActionBarToolbar();
        // The toolbar layout is shared between screens, so each screen fills in this text view and
        // the title itself and uses the text view as its action button.
        TextView commitText = (TextView) toolbar.findViewById(R.id.text);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        commitText.setText(getString(R.string.hint_confirm));
        title.setText(getResources().getString(R.string.title_activity_change_pwd));
        // The built-in title is hidden because the custom title TextView above already shows it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPwd();
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        mDrawShadowFrameLayout.setShadowVisible(shown, shown);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 1;
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast. Only the new
     * password has a length rule: "abc12" (5 chars) is rejected and "abc123" passes.
     * TextUtils.isEmpty treats a whitespace-only entry as filled.
     */
    private void checkPwd() {

        String strOri = pwdOrigin.getText().toString();
        String strNew = pwdNew.getText().toString();
        String strConfirm = pwdConfirm.getText().toString();
        if (TextUtils.isEmpty(strOri)) {
            Toast.makeText(this, "请输入旧密码!", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(strNew)) {
            Toast.makeText(this, "请输入新密码!", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(strConfirm)) {
            Toast.makeText(this, "请输入确认密码!", Toast.LENGTH_SHORT).show();
        } else if (strNew.length() < 6) {
            Toast.makeText(this, "新密码不能小于6位!", Toast.LENGTH_SHORT).show();
        } else if (!strNew.equals(strConfirm)) {
            Toast.makeText(this, "两次密码输入不一致!", Toast.LENGTH_SHORT).show();
        } else {
            // The device token GUID is sent under the "mobile" form field. The argument order
            // (token, old, new) must match the params indices read in doInBackground.
            String mobile = PrefUtils.getDeviceTokenGuid(this);
            // Each valid tap builds a new task holding this activity as its TaskHelper.
            ChangePwdTask changePwdTask = new ChangePwdTask(this);
            changePwdTask.execute(mobile,strOri,strNew);
        }
    }

    /**
     * Called from onPostExecute on the main thread. A status other than "failed" or "success" does
     * nothing, and a parse error or missing key is only logged.
     */
    @Override
    public void process(String result) {

        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                if ("failed".equals(status)) {
                    String errorMsg = jsonObject.getString("errorMsg");
                    Toast.makeText(this, errorMsg + "!", Toast.LENGTH_SHORT).show();

                } else if ("success".equals(status)) {
                    // CLEAR_TOP removes activities above an existing LoginActivity, and the device
                    // token is handed over as the "device_token" extra.
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("device_token", PrefUtils.getDeviceTokenGuid(this));
                    startActivity(intent);
                    Toast.makeText(this, "密码修改成功,请重新登录!", Toast.LENGTH_SHORT).show();
                    AndroidUtils.dumpPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
                    // Passes a null selection and null arguments, so no row filter is applied to
                    // the Users delete.
                    getContentResolver().delete(PosterContract.Users.CONTENT_URI, null, null);
                    PrefUtils.setLoginSucceed(this,false);
                    // Posted as sticky, so a subscriber that registers after this point still
                    // receives the "finish" event.
                    EventBus.getDefault().postSticky(new SimpleEvent("finish"));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * A static nested class holds no implicit reference to the activity. Its only link back is the
     * explicit taskHelper.
     */
    private static class ChangePwdTask extends AsyncTask<String, Integer, String> {

        final TaskHelper taskHelper;

        public ChangePwdTask(TaskHelper helper) {
            super();
            taskHelper = helper;
        }

        @Override
        protected String doInBackground(String... params) {
            String str = null;
            if (params != null && params.length > 0) {
                String mobile = params[0];
                String strOri = params[1];
                String strNew = params[2];
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(SyncHelper.getServerUrl() + "/api/user/change_password");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
                nameValuePairs.add(new BasicNameValuePair("passwordOri", strOri));
                nameValuePairs.add(new BasicNameValuePair("passwordNew", strNew));
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity entity = httpResponse.getEntity();
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    str = new String(bytes, "UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached after a caught IOException as well, because the catch block falls
                // through to this line.
                httpClient.getConnectionManager().shutdown();
            }
            return str;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                taskHelper.process(result);
            }
        }
    }
}
