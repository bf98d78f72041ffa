/*
 * Uploads the original images of every stored shoot that belongs to the current user.
 * onHandleIntent queries the shoots provider with the nested projection, newest first. For each
 * row it collects the non-empty original image paths and starts UploadImageService once, passing
 * the shoot id and the row's cursor position. The nested ShootQuery is the one referenced in this
 * class, so its indices must match its own PROJECTION.
 */
package com.calvovex.poster.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.PrefUtils;

import java.util.ArrayList;

public class BatchUploadService extends IntentService {
	
	private static final String TAG = LogUtils.makeLogTag(BatchUploadService.class);
	
	/**
	 * Starts uploading the images of all shoots of the current user.
	 */
	public static void startService(Context context) {
		Intent intent = new Intent(context, BatchUploadService.class);
		context.startService(intent);
	}

	public BatchUploadService() {
		super("BatchUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 从数据库读取当前用户的海报照片，并上传到服务器。
		Uri uri = PosterContract.Shoots.CONTENT_URI;
		// Rows are filtered to the logged-in user's id and sorted by shoot_created descending, so
		// position 0 is the newest shoot.
		Cursor cursor = getContentResolver().query(uri, ShootQuery.PROJECTION, 
				"shoot_user_id = ?", 
				new String[]{PrefUtils.getUserId(this)},
				"shoot_created DESC");
		// A null or empty cursor skips the loop; the cursor is still closed below.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String shoot_id = cursor.getString(ShootQuery.SHOOT_ID);
				String original_poster = cursor.getString(ShootQuery.SHOOT_ORIGINAL_POSTER);
				String original_facade = cursor.getString(ShootQuery.SHOOT_ORIGINAL_FACADE);
				String original_internal = cursor.getString(ShootQuery.SHOOT_ORIGINAL_INTERNAL);
				String original_others = cursor.getString(ShootQuery.SHOOT_ORIGINAL_OTHERS);
				ArrayList<Uri> mediaUriList = new ArrayList<Uri>();
				// Empty paths are skipped, so the array holds 0 to 4 uris in the order poster,
				// facade, internal, others. A row with no originals still starts an upload, with
				// an empty array.
				if (!TextUtils.isEmpty(original_poster)) {
					mediaUriList.add(Uri.parse(original_poster));
				}
				if (!TextUtils.isEmpty(original_facade)) {
					mediaUriList.add(Uri.parse(original_facade));
				}
				if (!TextUtils.isEmpty(original_internal)) {
					mediaUriList.add(Uri.parse(original_internal));
				}
				if (!TextUtils.isEmpty(original_others)) {
					mediaUriList.add(Uri.parse(original_others));
				}
				Uri[] mediaUriArray = new Uri[mediaUriList.size()];
				mediaUriList.toArray(mediaUriArray);
				// cursor.getPosition() is the 0-based row index in this newest-first order.
				UploadImageService.startService(this, mediaUriArray, 
						shoot_id, cursor.getPosition());
			}
		}
		// The cursor is closed only after every row has been handed off.
		if (cursor != null) cursor.close();
	}
	
	/**
	 * Shoots query parameters.
	 */
	public interface ShootQuery {
		/**
		 * These indices refer to this PROJECTION only, e.g. SHOOT_ID is 5 here but 20 in
		 * com.calvovex.poster.provider.ShootQuery.
		 */
		int _ID = 0;
		/**
		 * Values 1 to 5 follow the column order of the PROJECTION below.
		 */
		int SHOOT_ORIGINAL_POSTER = 1;
		int SHOOT_ORIGINAL_FACADE = 2;
		int SHOOT_ORIGINAL_INTERNAL = 3;
		int SHOOT_ORIGINAL_OTHERS = 4;
		int SHOOT_ID = 5;

		String[] PROJECTION = {
			"_id",
			"shoot_original_poster", 
			"shoot_original_facade", 
			"shoot_original_internal", 
			"shoot_original_others", 
			"shoot_id", 
		};
	}

}
