/*
 * A background service checks for the newest feedback. Each start runs
 * FeedbackActivity.GetFeedbackTask with the device token, passing this service as the TaskHelper.
 * The task's reply reaches process, where the created time of the first item is handed to the
 * static pollingHelper. The service then stops itself.
 */
package com.calvovex.poster.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvovex.poster.io.model.Feedback;
import com.calvovex.poster.util.PollingHelper;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.TaskHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Fetches the feedback list and reports the creation time of the first
 * feedback to the registered PollingHelper.
 */
public class PollingService extends Service implements TaskHelper {
    public static final String ACTION = "com.calvovex.poster.PollingService";

    /**
     * Static, so one helper registered through setPollingHelper serves every start; while null,
     * parsed times are discarded.
     */
    static PollingHelper pollingHelper;

    public static void setPollingHelper(PollingHelper pollingHelper) {
        PollingService.pollingHelper = pollingHelper;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final FeedbackActivity.GetFeedbackTask task = new FeedbackActivity.GetFeedbackTask(this);
        String deviceToken = PrefUtils.getDeviceTokenGuid(this);
        task.execute(deviceToken);
        // The return value is left to Service's default handling.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void process(String jsonStr) {
        if (jsonStr != null) {
            try {
                JSONObject object = new JSONObject(jsonStr);
                String status = object.getString("status");
                // Both a success status and a feedbacks array are required; otherwise nothing is
                // reported.
                if (status.equals("success") && object.optJSONArray("feedbacks") != null) {
                    // get newest feedback time
                    JSONArray jsonArray = object.getJSONArray("feedbacks");
                    Gson gson = new Gson();
                    List<Feedback> feedbacks = gson.fromJson(jsonArray.toString(),
                            new TypeToken<List<Feedback>>() {
                            }.getType());
                    // An empty array throws here; the catch below logs it and the service still
                    // stops.
                    long created = feedbacks.get(0).getCreated();

                    if (pollingHelper != null) {
                        pollingHelper.getNewestTime(created);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs after a null reply or any failure too, so every start ends with the service
        // stopped.
        stopSelf();
    }
}
