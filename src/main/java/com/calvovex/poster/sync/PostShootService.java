/*
 * Publishes one shoot to the server through a manual sync. startService passes a ContentValues row
 * as an intent extra. onHandleIntent turns the gps text into two doubles and builds a poster map
 * with image url lists and device, shop, contact and user fields. It serializes that map to JSON,
 * wraps the string under "poster", serializes again, and hands it to SyncHelper.requestManualSync
 * along with the api path and the shoot id.
 */
package com.calvovex.poster.sync;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostShootService extends IntentService {
	
	
	private static final String TAG = LogUtils.makeLogTag(PostShootService.class);

	private static final String EXTRA_CONTENT_VALUES = "content_values";
	/**
	 * Publishes a shoot, described by the given content values, to the server.
	 */
	public static void startService(Context context, ContentValues contentValues) {
		// ContentValues is Parcelable, so the whole row travels in the intent.
		Intent intent = new Intent(context, PostShootService.class);
		intent.putExtra(EXTRA_CONTENT_VALUES, contentValues);
		context.startService(intent);
	}

	public PostShootService() {
		super("PostShootService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 将拍摄的海报信息发布到服务器。
		ContentValues contentValues = intent.getParcelableExtra(EXTRA_CONTENT_VALUES);
		// Without content values nothing is sent.
		if (contentValues != null) {
			String shoot_id = contentValues.getAsString("shoot_id");
			String shoot_gps = contentValues.getAsString("shoot_gps");
			String shoot_location = contentValues.getAsString("shoot_location");
			String shoot_poster_url = contentValues.getAsString("shoot_poster_url");
			String shoot_facade_url = contentValues.getAsString("shoot_facade_url");
			String shoot_internal_url = contentValues.getAsString("shoot_internal_url");
			String shoot_others_url = contentValues.getAsString("shoot_others_url");
			String shoot_shop_name = contentValues.getAsString("shoot_shop_name");
			String shoot_position_telephone = contentValues.getAsString("shoot_position_telephone");
			String shoot_position_name = contentValues.getAsString("shoot_position_name");

			// gps 以 "[x, y]" 的形式保存
			String[] latLon = shoot_gps.split(",");
			// Example: "[31.2, 121.5]" splits into "[31.2" and " 121.5]". Replacing the bracket
			// with a space and trimming gives "31.2" and "121.5". A null shoot_gps makes split
			// throw, and a value without a comma makes latLon[1] throw.
			String x = latLon[0].replace('[', ' ').trim();
			String y = latLon[1].replace(']', ' ').trim();
			Double[] gps = new Double[]{Double.valueOf(x), Double.valueOf(y)};
			Bundle params = new Bundle();
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("gps", gps);
			paramsMap.put("location", shoot_location);
			Map<String, String> pics_poster = new HashMap<String, String>();
			Map<String, String> pics_outside = new HashMap<String, String>();
			Map<String, String> pics_inside = new HashMap<String, String>();
			Map<String, String> pics_others = new HashMap<String, String>();
			// Poster and facade are always sent, each as a one-element list of {file_url}, even
			// when the url is null.
			pics_poster.put("file_url", shoot_poster_url);
			pics_outside.put("file_url", shoot_facade_url);
			ArrayList<Map> posters = new ArrayList<Map>();
			posters.add(pics_poster);
			ArrayList<Map> outsides = new ArrayList<Map>();
			outsides.add(pics_outside);
			
			paramsMap.put("poster_pics", posters);
			paramsMap.put("outside_pics", outsides);
			// The inside_pics and files keys are added only when their url is non-empty.
			if (shoot_internal_url != null && !shoot_internal_url.isEmpty()) {
				pics_inside.put("file_url", shoot_internal_url);
				ArrayList<Map> internals = new ArrayList<Map>();
				internals.add(pics_inside);
				paramsMap.put("inside_pics", internals);
			}
			if (shoot_others_url != null && !shoot_others_url.isEmpty()) {
				pics_others.put("file_url", shoot_others_url);
				ArrayList<Map> others = new ArrayList<Map>();
				others.add(pics_others);
				paramsMap.put("files", others);
			}
			paramsMap.put("device_type", "android");
			paramsMap.put("device_token", PrefUtils.getDeviceTokenGuid(getApplicationContext()));
			paramsMap.put("shop_name", shoot_shop_name);
			paramsMap.put("position_telephone", shoot_position_telephone);
			paramsMap.put("position_name", shoot_position_name);
			paramsMap.put("user_id", PrefUtils.getUserId(getApplicationContext()));
			// The inner map becomes a JSON string, then the map is cleared and reused. The outer
			// JSON therefore carries the poster object as an escaped string value, not as a nested
			// object.
			String jsonString = new Gson().toJson(paramsMap);
			paramsMap.clear();
			paramsMap.put("poster", jsonString);
			params.putString("arg_params", new Gson().toJson(paramsMap));
			params.putString("arg_api_name", "/api/poster/publish");
			HashMap<String, Object> bundleDataMap = new HashMap<String, Object> ();
			bundleDataMap.put("shoot_id", shoot_id);
			// The bundle data is a JSON object that holds only shoot_id.
			params.putString("arg_bundle_data", new Gson().toJson(bundleDataMap));
			// All request details travel in the Bundle under the arg_params, arg_api_name and
			// arg_bundle_data keys.
			SyncHelper.requestManualSync(PostShootService.this, params);
		}
		
		
	}

	
	

}
