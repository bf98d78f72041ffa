/*
 * Sends the typed mobile and password, with the device token, as a manual sync request to the
 * login API, then waits for the sync's JsonObject reply on the event bus. A reply for that API
 * with status "success" stores the returned user id and the logged-in flag and closes the screen.
 * Any other status shows the reply's errorMsg. A device token passed in the intent is saved to
 * preferences before the request is built, so the request carries that token.
 */
package com.calvovex.poster.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvovex.poster.R;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Logs in with mobile and password. The server checks them; on success the user id, the login state
 * and the Users row (stored by the sync) are what the other screens read.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Key of the optional intent extra that login() reads to keep a device token.
     */
    private static final String EXTRA_DEVICE_TOKEN = "device_token";

    private EditText mMobile;
    private EditText mPassword;

    public static Intent getCallingIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mMobile = (EditText) findViewById(R.id.mobile);
        mPassword = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        setNeedRegister(true);
    }

    private void login() {
        // A token handed over (by a password change, which dumps the preferences) stays the device's.
        String deviceToken = getIntent().getStringExtra(EXTRA_DEVICE_TOKEN);
        if (deviceToken != null) PrefUtils.setDeviceTokenGuid(this, deviceToken);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", mMobile.getText().toString());
        params.put("password", mPassword.getText().toString());
        // Read after the optional store above, so a handed-over token is the one sent.
        params.put("device_token", PrefUtils.getDeviceTokenGuid(this));
        Bundle args = new Bundle();
        // The API name travels with the JSON-encoded params, and the reply carries arg_api_name
        // back, which onEventMainThread matches.
        args.putString("arg_api_name", "/api/user/login");
        args.putString("arg_params", new Gson().toJson(params));
        SyncHelper.requestManualSync(this, args);
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject) {
        // Replies for other APIs return here untouched: they stay sticky on the bus and skip the
        // base handler.
        if (!"/api/user/login".equals(jsonObject.get("arg_api_name").getAsString())) return;
        // Removed as sticky so a later registration does not replay the same login result.
        EventBus.getDefault().removeStickyEvent(jsonObject);
        if ("success".equals(jsonObject.get("status").getAsString())) {
            // The id comes from the reply's nested user object; for example
            // {"user":{"user_id":"42"}} stores "42".
            PrefUtils.setUserId(this, jsonObject.getAsJsonObject("user").get("user_id").getAsString());
            PrefUtils.setLoginSucceed(this, true);
            finish();
        } else {
            Toast.makeText(this, jsonObject.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        }
        // Runs after both the success and the failure branch.
        super.onEventMainThread(jsonObject);
    }
}
