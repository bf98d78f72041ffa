/*
 * Prepares a captured image for upload. Both startService overloads put the source uri, id,
 * quality and watermark position into an intent; the second also adds a preview uri.
 * onHandleIntent compresses the source in place to at most 1080 on each side, adding a full-screen
 * or bottom-right watermark when one is given. If a preview uri was given, it then copies the
 * processed file there and compresses the copy to 300. Finally it posts an ImageProcessedEvent on
 * the default EventBus with the status, id and both uris.
 */
package com.calvovex.poster.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calvovex.poster.R;
import com.calvovex.poster.ui.event.ImageProcessedEvent;
import com.calvovex.poster.util.ImageUtils;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.WatermarkPosition;
import com.calvovex.poster.widget.ProcessStatus;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class ProcessImageService extends IntentService {
	
	private static final String TAG = LogUtils.makeLogTag(ProcessImageService.class);

	/**
	 * Intent extra keys shared by the startService overloads and onHandleIntent.
	 */
	private static final String EXTRA_URI = "uri";
	private static final String EXTRA_PREVIEW_URI = "preview_uri";
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_QUALITY = "quality";
	private static final String EXTRA_WATERMARK_POSITION = "watermark_position";

	/** 压缩后图片的最大分辨率限制。 */
	private static final int MAX_LENGTH = 1080;
	/** 预览界面所允许的最大分辨率限制。 */
	private static final int PREVIEW_MAX_LENGTH = 300;

	/**
	 * Compresses the image at the given uri and applies the given watermark.
	 */
	public static void startService(Context context, Uri sourcePath, int id, int quality, 
			WatermarkPosition watermarkPosition) {
		Intent intent = new Intent(context, ProcessImageService.class);
		intent.putExtra(EXTRA_URI, sourcePath);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_QUALITY, quality);
		intent.putExtra(EXTRA_WATERMARK_POSITION, watermarkPosition);
		context.startService(intent);
	}

	/**
	 * Compresses the image at the given uri, applies the given watermark and
	 * also writes a down-scaled preview to the preview uri.
	 */
	public static void startService(Context context, Uri sourcePath, Uri previewPath, int id, 
			int quality, WatermarkPosition watermarkPosition) {
		Intent intent = new Intent(context, ProcessImageService.class);
		intent.putExtra(EXTRA_URI, sourcePath);
		intent.putExtra(EXTRA_PREVIEW_URI, previewPath);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_QUALITY, quality);
		intent.putExtra(EXTRA_WATERMARK_POSITION, watermarkPosition);
		context.startService(intent);
	}

	public ProcessImageService() {
		super("ProcessImageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing id gives -1 and a missing quality gives 100.
		int progress_image_id = intent.getIntExtra(EXTRA_ID, -1);
		Uri uri = intent.getParcelableExtra(EXTRA_URI);
		Uri previewUri = intent.getParcelableExtra(EXTRA_PREVIEW_URI);
		int quality = intent.getIntExtra(EXTRA_QUALITY, 100);
		// A null position matches neither branch below, so the image is only compressed.
		WatermarkPosition watermarkPosition = (WatermarkPosition) intent.getSerializableExtra(EXTRA_WATERMARK_POSITION);
		
		// Compress picture based on EXTRA_URI path
		String mediaPath = uri == null ? "" : uri.getPath();
		
		// mediaPath is an empty string when no uri was passed, and the log line says so.
		LogUtils.LOGD(TAG, "Media path: " + (uri == null ? "mediaUri is null" : uri.getPath()));
		
		// Every branch uses MAX_LENGTH for both bounds, so only the watermark step differs.
		if (watermarkPosition == WatermarkPosition.FULL_SCREEN) {
			ImageUtils.watermark(getApplicationContext(), mediaPath, R.drawable.icon_watermark_full_screen, MAX_LENGTH, MAX_LENGTH, quality);
		} else if (watermarkPosition == WatermarkPosition.RIGHT_BOTTOM) {
			ImageUtils.watermarkAtRightBottom(getApplicationContext(), mediaPath, R.drawable.icon_watermark_square, MAX_LENGTH, MAX_LENGTH, quality);
		} else {
			ImageUtils.compress(mediaPath, MAX_LENGTH, MAX_LENGTH, quality);
		}
		
		// The preview is made after the main step, so it is copied from the already compressed and
		// watermarked file.
		if (previewUri != null) {
			ProcessStatus status = ProcessStatus.SUCCESS;
			try {
				// The copy comes first, so compressing the preview to PREVIEW_MAX_LENGTH leaves
				// the 1080 file untouched.
				ImageUtils.copyBitmapFile(this, uri, previewUri.getPath());
				ImageUtils.compress(previewUri.getPath(), PREVIEW_MAX_LENGTH, PREVIEW_MAX_LENGTH, quality);
			} catch (IOException e) {
				// On an IOException a toast is shown and the status becomes FAILED, but the event
				// is still posted.
				Toast.makeText(this, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				status = ProcessStatus.FAILED;
			}
			EventBus.getDefault().post(
					new ImageProcessedEvent(status, 
											progress_image_id, 
											uri, 
											previewUri 
										));
		} else {
			// No exception is caught on this path. SUCCESS is posted with a null preview uri.
			EventBus.getDefault().post(
					new ImageProcessedEvent(ProcessStatus.SUCCESS, 
											progress_image_id, 
											uri, 
											null));
		}
		
	}

	
	

}
