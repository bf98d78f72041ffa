/*
 * Turns a push broadcast into a status-bar notification. onReceive reads a JSON payload from the
 * "com.avos.avoscloud.Data" extra and takes its "alert" text and "type". getPendingIntent maps the
 * type to an activity to open, getNotificationBuilder builds the notification, and
 * showNotification posts it under a time-based id. Each posted id is recorded in a static set,
 * which dismissNotification reads to cancel them.
 */
package com.calvovex.poster.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.calvovex.poster.R;
import com.calvovex.poster.ui.FeedbackActivity;
import com.calvovex.poster.ui.MyFavoriteActivity;
import com.calvovex.poster.ui.MyPostersActivity;
import com.calvovex.poster.ui.PhotographActivity;
import com.calvovex.poster.ui.PostersActivity;
import com.calvovex.poster.ui.ResumeActivity;
import com.calvovex.poster.ui.SearchActivity;
import com.calvovex.poster.ui.WebViewActivity;
import com.calvovex.poster.util.PrefUtils;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * 客户端接受推送消息的自定义广播组件 <br/>
 */
public class PushMsgReceiver extends BroadcastReceiver {

	public static final String TAG = PushMsgReceiver.class.getSimpleName();
	/**
	 * Static, so ids recorded by one receiver instance stay available to later instances in the
	 * same process.
	 */
	private static HashSet<Integer> ids = new HashSet<Integer>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without extras produces no notification.
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		String data = intent.getExtras().getString(
				"com.avos.avoscloud.Data");
		// An empty or missing payload also produces no notification.
		if (TextUtils.isEmpty(data)) {
			return;
		}
		String msg = "";
		// 自定义推送消息类型
		String type = "HOMEPAGE";
		// "alert" is read before "type". If "alert" is missing, the exception skips both reads,
		// leaving msg "" and type "HOMEPAGE". If only "type" is missing, msg is set and type stays
		// "HOMEPAGE". Invalid JSON still yields a notification with empty text.
		try {
			JSONObject jsonObject = new JSONObject(data);
			msg = jsonObject.getString("alert");
			type = jsonObject.getString("type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The target intent is resolved first and attached in showNotification, after the builder
		// has been created.
		PendingIntent contentIntent = getPendingIntent(context, type);
		NotificationCompat.Builder builder = getNotificationBuilder(context, msg);
		showNotification(context, builder, contentIntent);
	}

	/**
	 * The home activity is the fallback when type is empty or unrecognised.
	 */
	private PendingIntent getPendingIntent(Context context, String type) {
		Intent intent = new Intent(context, PostersActivity.class);
		if (!TextUtils.isEmpty(type)) {
			// The isEmpty check above also keeps a null type out of this switch, because switching
			// on a null String throws NullPointerException.
			switch (type) {
			case "HOMEPAGE":
				// 首页
				intent = new Intent(context, PostersActivity.class);
				break;
			case "SEARCH":
				// 搜索
				intent = new Intent(context, SearchActivity.class);
				break;
			case "MYPOSTER":
				// 我的海报
				intent = new Intent(context, MyPostersActivity.class);
				break;
			case "MYFAVORITE":
				// 我的收藏
				intent = new Intent(context, MyFavoriteActivity.class);
				break;
			case "PUBLISH":
				// 发布相片
				intent = new Intent(context, PhotographActivity.class);
				break;
			case "HELPME":
				// 帮助
				intent = new Intent(context, ResumeActivity.class);
				break;
			case "FEEDBACK":
				intent = new Intent(context, FeedbackActivity.class);
				break;
			// Logged-out users are sent to the home activity instead of the web page.
			case "EARNMONEY":
				/** 首先判断当前是否已经登录，如果没有登录则跳转到首页；如果登录成功则跳转到赚钱页面。 */
				if (PrefUtils.isLoginSucceed(context)) {
					// 跳转到客户端的赚钱页面。
					intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", "http://poster.example/api/credit/index");
					intent.putExtra("nav_index", 5);
				} else {
					// 跳转到首页。
					intent = new Intent(context, PostersActivity.class);
				}
				break;
			case "ACCOMPLISH":
				/** 首先判断当前是否已经登录，如果没有登录则跳转到首页；如果登录成功则跳转到已帮助的页面。 */
				if (PrefUtils.isLoginSucceed(context)) {
					// 跳转到客户端的已帮助页面。
					String userId = PrefUtils.getUserId(context);
					intent = new Intent(context, WebViewActivity.class);
					// The stored user id is appended as the user_id query parameter of the page
					// url.
					String url = "http://poster.example/api/poster/helped?user_id=" + userId;
					intent.putExtra("url", url);
					intent.putExtra("nav_index", 3);
				} else {
					// 跳转到首页。
					intent = new Intent(context, PostersActivity.class);
				}
				break;
			// Any unrecognised type opens the home activity.
			default:
				intent = new Intent(context, PostersActivity.class);
				break;
			}
		}
		// 使用开机以来的Millis为requestCode，避免生成的PendingIntent被相同requestCode的
		// PendingIntent覆盖。
		int requestCode = (int) SystemClock.uptimeMillis();
		// A different requestCode stops this PendingIntent from matching an earlier one.
		// FLAG_CANCEL_CURRENT cancels any match before creating the new one.
		return PendingIntent.getActivity(context,
				requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * The title comes from a string resource; the body is the alert text, which may be empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder(Context context, String msg) {
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
		notifyBuilder.setContentTitle(context
				.getString(R.string.notification_title));
		notifyBuilder.setContentText(msg);
		notifyBuilder.setSmallIcon(R.drawable.ic_launcher);
		// 通知产生的时间，会在通知信息里显示
		notifyBuilder.setWhen(System.currentTimeMillis());
		// Tapping the notification removes it.
		notifyBuilder.setAutoCancel(true);
		// 全部的效果
		notifyBuilder.setDefaults(Notification.DEFAULT_ALL);
		return notifyBuilder;
	}

	private void showNotification(Context context, NotificationCompat.Builder builder,
			PendingIntent pendingIntent) {
		// 设置通知主题的意图
		builder.setContentIntent(pendingIntent);
		// The id is the wall-clock millisecond cut to int. Two notifications posted in the same
		// millisecond share an id, and the second replaces the first.
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 构建builder
		int uniqueDismissNotificationId = (int) System.currentTimeMillis();
		// The id is recorded before notify so dismissNotification can cancel it later.
		ids.add(uniqueDismissNotificationId);
		manager.notify(uniqueDismissNotificationId, builder.build());
	}

	/**
	 * Cancels every id recorded so far. The set itself is not cleared.
	 */
	private void dismissNotification(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id : ids) {
			manager.cancel(id);
		}
	}

}
