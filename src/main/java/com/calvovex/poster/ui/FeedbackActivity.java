/*
 * Shows the feedback thread and keeps it current by polling. onCreate fetches the whole thread
 * with GetFeedbackTask, sets itself as PollingService's helper and schedules an alarm that starts
 * the service every POLLING_INTERVAL. getNewestTime compares a newest time it is given with
 * mNewestTime and refetches only when the given time is newer. A message is sent through
 * SyncHelper as /api/poster/feedback, and a successful sticky reply clears the box and refetches.
 * onDestroy cancels the alarm and clears the helper.
 */
package com.calvovex.poster.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvovex.poster.R;
import com.calvovex.poster.io.model.Feedback;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.adapter.RecyclerAdapter;
import com.calvovex.poster.util.PollingHelper;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.TaskHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The feedback conversation with the admins, and a box to send a message. PollingService tells it
 * of newer messages through PollingHelper.
 */
public class FeedbackActivity extends BaseActivity implements TaskHelper, PollingHelper {
    /**
     * 5 s in milliseconds; repeating alarms are inexact on recent Android versions, so the system
     * may fire them later.
     */
    private static final long POLLING_INTERVAL = 5000;

    private RecyclerAdapter mAdapter;
    private EditText mContent;
    /**
     * The created time of the first message in the last fetch, so the list is taken as newest
     * first; 0 before any fetch, so any positive time triggers a fetch.
     */
    private long mNewestTime;
    private PendingIntent mPolling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.title_feedback);
        RecyclerView list = (RecyclerView) findViewById(R.id.list_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RecyclerAdapter(this, new ArrayList<Feedback>(), null);
        list.setAdapter(mAdapter);
        mContent = (EditText) findViewById(R.id.input);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Must be set before the first onResume, which is where registration happens.
        setNeedRegister(true);
        loadFeedback();
        // The helper is static, so only one screen is held; a second FeedbackActivity replaces it,
        // and destroying either screen clears it.
        PollingService.setPollingHelper(this);
        // While the conversation is open, PollingService asks for newer messages again and again.
        mPolling = PendingIntent.getService(this, 0, new Intent(this, PollingService.class)
                .setAction(PollingService.ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), POLLING_INTERVAL, mPolling);
    }

    @Override
    protected void onDestroy() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mPolling);
        PollingService.setPollingHelper(null);
        super.onDestroy();
    }

    private void loadFeedback() {
        new GetFeedbackTask(this).execute(PrefUtils.getDeviceTokenGuid(this));
    }

    private void send() {
        String content = mContent.getText().toString().trim();
        // Input that is blank after trimming sends nothing.
        if (content.isEmpty()) return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        // Gson leaves null map values out by default, so a missing poster_id extra means the field
        // is not sent.
        params.put("poster_id", getIntent().getStringExtra("poster_id"));
        // The same device token that loads the thread, so a sent message appears in the next
        // fetch.
        params.put("username", PrefUtils.getDeviceTokenGuid(this));
        Bundle args = new Bundle();
        args.putString("arg_api_name", "/api/poster/feedback");
        args.putString("arg_params", new Gson().toJson(params));
        SyncHelper.requestManualSync(this, args);
    }

    @Override
    public void onEventMainThread(JsonObject jsonObject) {
        // Every screen receives every reply; replies for other apis are ignored here, left sticky,
        // and super is not called for them.
        if (!"/api/poster/feedback".equals(jsonObject.get("arg_api_name").getAsString())) return;
        // Removing the sticky reply stops a reopened screen from handling an old send again.
        EventBus.getDefault().removeStickyEvent(jsonObject);
        if ("success".equals(jsonObject.get("status").getAsString())) {
            mContent.setText("");
            loadFeedback();
        } else {
            // On failure the typed text stays in the box and the server's errorMsg is shown.
            Toast.makeText(this, jsonObject.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        }
        // super stops the refresh spinner.
        super.onEventMainThread(jsonObject);
    }

    /**
     * Shows the fetched conversation in place of the old one.
     */
    @Override
    public void process(String taskResult) {
        // null means the request failed; the shown thread stays as it was.
        if (taskResult == null) return;
        try {
            JSONObject object = new JSONObject(taskResult);
            if (!"success".equals(object.getString("status"))) return;
            List<Feedback> feedbacks = new Gson().fromJson(object.getJSONArray("feedbacks").toString(),
                    new TypeToken<List<Feedback>>() {
                    }.getType());
            // An empty list leaves mNewestTime unchanged.
            if (!feedbacks.isEmpty()) mNewestTime = feedbacks.get(0).getCreated();
            mAdapter.addContents(feedbacks, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getNewestTime(long newestTime) {
        // An equal or older time skips the fetch; a fetch moves mNewestTime forward in process.
        if (newestTime > mNewestTime) {
            loadFeedback();
        }
    }

    /**
     * Fetches the feedback of the device token given to execute(), and hands the reply, or null, to
     * its TaskHelper.
     */
    public static class GetFeedbackTask extends AsyncTask<String, Void, String> {
        private final TaskHelper taskHelper;

        public GetFeedbackTask(TaskHelper taskHelper) {
            this.taskHelper = taskHelper;
        }

        @Override
        protected String doInBackground(String... params) {
            // The token travels as the form field device_token through SyncHelper.post.
            JsonObject request = new JsonObject();
            request.addProperty("device_token", params[0]);
            try {
                return SyncHelper.post("/api/poster/get_feedback", request);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so process may update views directly.
            taskHelper.process(result);
        }
    }
}
