/*
 * Takes an image URI from the launching intent, re-encodes it in the background with a white text
 * label drawn near its top-left corner into a cache file, then uploads that file through
 * CloudManager and returns the upload's key and hash to the caller. onCreate starts the encode
 * task, whose success calls performSend, and UploadCallback's success or failure ends the
 * activity. One progress dialog (id 0) is shown and updated through showProgress, where any value
 * above 100 dismisses it. The shared canceled flag, set when that dialog is cancelled, stops later
 * callbacks from setting a result.
 */
package com.calvovex.poster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvovex.poster.R;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.cloud.BaseUploadCallback;
import com.calvovex.poster.util.cloud.CloudManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class PhotoUploadActivity extends Activity implements DialogInterface.OnCancelListener
{
	private static final String TAG = LogUtils.makeLogTag(PhotoUploadActivity.class);

	/**
	 * Intent extra keys written by actionUpload and read back by parseIntent.
	 */
	private static final String EXTRA_MEDIA_URI = "media_uri";
	
	private static final String EXTRA_CROP_IMAGE = "extra_crop_image";

	private Uri mediaUri;

	private Button buttonPick;

	private EditText editText;
	
	private File outputFile;
	
	private Uri outputFileUri;
	
	/**
	 * Set only by onCancel; checked by the encode task, UploadCallback and onFinishOK so nothing
	 * is delivered after the user backs out.
	 */
	private boolean canceled = false;

	private boolean busy;

	private boolean stopped;

	private String mFfmpegInstallPath;
	
	private boolean isCroppedImage;

	/**
	 * Longest side, in pixels, above which the three-argument copyUriToThumbnailFile shrinks the
	 * image.
	 */
	public static final int IMAGE_MAX_SIZE_LENGTH = 600;
	
	/**
	 * If the upload succeeds, the caller gets RESULT_OK under requestCode with DATA_KEY and
	 * DATA_HASH extras; on any other exit no result is set, so it sees RESULT_CANCELED.
	 */
	public static void actionUpload(Activity context, Uri mediaUri, int requestCode,boolean isCropImage)
	{
		Intent intent = new Intent(context, PhotoUploadActivity.class);
		intent.putExtra(EXTRA_MEDIA_URI, mediaUri);
		intent.putExtra(EXTRA_CROP_IMAGE, isCropImage);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Decodes the image and, when its longest side exceeds IMAGE_MAX_SIZE_LENGTH, scales and
	 * centre-crops it to a 600x600 square, so 1200x800 becomes 600x600 while 500x400 is kept. It
	 * then draws a 25px label and writes a quality-100 JPEG. Returns false if decoding fails,
	 * otherwise whether compress succeeded.
	 */
	public static boolean copyUriToThumbnailFile(Context context, Uri uri, File outputFile) throws IOException
	{
		InputStream is = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		
		if (bitmap == null) 
			return false;
		
		Bitmap thumbnailBitmap = bitmap;
		if (Math.max(bitmap.getHeight(), bitmap.getWidth()) > IMAGE_MAX_SIZE_LENGTH)
		{
			thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, IMAGE_MAX_SIZE_LENGTH, IMAGE_MAX_SIZE_LENGTH);
		}
		if (thumbnailBitmap == null)
		{
			return false;
		}
		else
		{

			// Drawing needs a mutable bitmap, and a decoded bitmap may be immutable, so the label
			// is drawn on an ARGB_8888 copy.
			Bitmap icon= thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(icon);
			Typeface face = Typeface.create("宋体",Typeface.BOLD);
			TextPaint textPaint= new TextPaint();
			textPaint.setColor(Color.WHITE);//设置字体颜色  
			textPaint.setTypeface(face);  
			textPaint.setTextSize(25);//设置字体大小
			canvas.drawText("海豹找工作", 20, 40, textPaint);//在图片固定坐标展示
			
			canvas.save(Canvas.ALL_SAVE_FLAG);  
			canvas.restore();

			FileOutputStream out = new FileOutputStream(outputFile);
			boolean written = icon.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return written;
		}
	}

	/**
	 * Keeps the full resolution and instead picks the JPEG quality from the byte count that
	 * available() reports before decoding. It draws a larger 35px label and returns false when the
	 * stream does not decode to a bitmap.
	 */
	public static boolean copyUriToThumbnailFile(Context context, Uri uri, File outputFile,Boolean crop) throws IOException
	{
		InputStream is = context.getContentResolver().openInputStream(uri);
		int length = is.available();
		LogUtils.LOGD(TAG, "input-size" + String.valueOf(length));
		// larger inputs get a lower JPEG quality
		int imageSize = 100;
		// For example, a reported 4,194,304 bytes fails the 5 MB test and passes the 3 MB test,
		// giving quality 75. Anything under 314572 bytes keeps 100.
		if(length >= 5 * 1024 * 1024){//5MB 
			imageSize =65;
		}else if(length >= 3 * 1024 * 1024){//3MB
			imageSize =75;
		}else if (length >= 1 * 1024 * 1024){//1MB
			imageSize =80;
		}else if (length >= 512 * 1024){//512K
			imageSize =85;
		}else if (length >= 314572){//0.3MB
			imageSize =90;
		}
		
		// available() reads nothing, so the full stream is still there to decode.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		
		if (bitmap == null)
			return false;

		Bitmap icon= bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(icon);
		Typeface face = Typeface.create("宋体",Typeface.BOLD);
		TextPaint textPaint= new TextPaint();
		textPaint.setColor(Color.WHITE);//设置字体颜色  
		textPaint.setTypeface(face);  
		textPaint.setTextSize(35);//设置字体大小
		canvas.drawText("海豹找工作", 20, 40, textPaint);//在图片固定坐标展示
		
		canvas.save(Canvas.ALL_SAVE_FLAG);  
		canvas.restore();
		FileOutputStream out = new FileOutputStream(outputFile);
		boolean written = icon.compress(Bitmap.CompressFormat.JPEG, imageSize, out);
		out.close();
		return written;
	}

	/**
	 * Builds a MINI_KIND frame thumbnail from the URI's path off the main thread and shows it in
	 * imageView only when one is produced.
	 */
	class CreateThumbnailTask extends AsyncTask<Uri, Void, Bitmap>
	{

		@Override
		protected Bitmap doInBackground(Uri... params)
		{
			return ThumbnailUtils.createVideoThumbnail(params[0].getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (null != bitmap)
			{
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	private ImageView imageView;
	private static Bitmap shuiYinImage;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This must run first because isCroppedImage decides which output file is created below.
		parseIntent();
		super.onCreate(savedInstanceState);
		
		shuiYinImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_haibao_shuiyin);
		
		try
		{
			// Cropped and plain images get their cache file from different PhotographActivity
			// factories. An IOException is handled the same as a null file.
			if(isCroppedImage){
				outputFile = PhotographActivity.createCropImageFile();
			}else{
				outputFile = PhotographActivity.createImageFile(false);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			outputFile = null;
		}
		// Without a target file there is nothing to encode or upload, so the activity ends with no
		// result.
		if(null == outputFile){
			Toast.makeText(this, "无法创建缓存文件，请检查SD卡", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// Encoding runs off the main thread, while onPreExecute and onPostExecute run on it,
			// which is why the dialog and toasts are touched only there.
			new AsyncTask<Void, Void, Boolean>()
			{
				protected void onPreExecute() {
					showProgress(0, "处理中", true);
				}

				@Override
				protected Boolean doInBackground(Void... params)
				{
					
					Boolean copyUriToThumbnailFile = false;
					try
					{
						copyUriToThumbnailFile = copyUriToThumbnailFile(PhotoUploadActivity.this, mediaUri, outputFile,true);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// An IOException leaves this false, which onPostExecute reports as an
					// unreadable image.
					return copyUriToThumbnailFile;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					// 101 is above 100, so showProgress dismisses the dialog here rather than
					// updating it.
					showProgress(101, "处理中", true);
					// After a cancel, onCancel has already finished the activity, so a late result
					// is dropped.
					if(!canceled){
						if (result)
						{
							onOutputFileUriReady();
						}
						else
						{
							Toast.makeText(PhotoUploadActivity.this, "无法读取选择的图片或创建缓存文件，请尝试选择本地图片", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}

			}.execute();
		}
		
	}
	/**
	 * Set after super.onDestroy. showDialogSafely(int, Bundle) checks it so late encode or upload
	 * callbacks never show a dialog on a destroyed activity.
	 */
	private boolean isDestroyed = false;

	public boolean isActivityDestroyed(){
		return isDestroyed;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		isDestroyed=true;
	}
	
	private void onOutputFileUriReady() 
	{
		performSend();
	}

	private void parseIntent()
	{
		Intent intent = getIntent();
		mediaUri = intent.getParcelableExtra(EXTRA_MEDIA_URI);
		isCroppedImage = intent.getBooleanExtra(EXTRA_CROP_IMAGE, false);
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		canceled = true;
		finish();
	}

	private void performSend()
	{

		// Uploads the encoded cache file, not the original mediaUri.
		CloudManager.getInstance().uploadImage(Uri.fromFile(outputFile), new UploadCallback());
	}
	
	private class UploadCallback extends BaseUploadCallback{

		@Override
		public void onSuccess(JSONObject resp, String hash, String key) {
			showProgress(101, "上传中", false);
			LogUtils.LOGD(TAG, "upload success:" + resp.toString());
			
			if(!canceled){
				onFinishOK(hash, key, "");
			}
		}
		
		@Override
	    public void onFailure(Exception ex) {
			// Also reached from BaseUploadCallback when the response lacks hash or key, so this
			// toast covers bad responses as well as transport errors.
			showProgress(101, "上传中", false);
			Toast.makeText(PhotoUploadActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			LogUtils.LOGD(TAG, ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"上传失败");
			if(!canceled)
				finish();
        }

		@Override
        public void onProcess(long current, long total) {
			// Multiplying before dividing keeps the percentage exact: 300 of 1200 bytes gives
			// 30000/1200 = 25, where dividing first would truncate to 0.
			LogUtils.LOGD(TAG, String.format("上传中 %d/100", (int)(current*100/total)));
			showProgress((int)(current*100/total), String.format("上传中 %d/100", (int)(current*100/total)), true);
        }
		
	}

	/**
	 * Called once per id, and showDialog reuses the result, so onPrepareDialog applies each new
	 * progress and message to this same dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setOnCancelListener(this);
		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// args is null when the dialog is shown through showDialogSafely(int), which leaves its
		// contents unchanged.
		if (dialog == null || args == null)
			return;
		int progress = args.getInt("progress", 0);
		String reason = args.getString("reason");
		if (dialog instanceof ProgressDialog) {
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgress(progress);
			if (reason == null)
				reason = "加载中";
			progressDialog.setMessage(reason);
		}
	}
	/**
	 * Values 0 to 100 show or update dialog 0 with the given message, and any larger value
	 * dismisses it. The busy field becomes true when the dialog is shown and false when it is
	 * dismissed.
	 */
	private void showProgress(int progress, String reason, boolean busy) {
		if (progress <= 100) {
			Bundle data = new Bundle();
			data.putString("reason", reason);
			data.putInt("progress", progress);
			
			showDialogSafely(0, data);
			this.busy = true;
		} else {
			dismissDialogQuietly(0);
			this.busy = false;
		}
	}
	/**
	 * dismissDialog throws if dialog 0 was never shown through showDialog, for instance when
	 * showing was skipped after onDestroy. The exception is only logged.
	 */
	protected void dismissDialogQuietly(int id) {
		try {
			dismissDialog(id);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void onFinishOK(String hash, String key, String description) {
		if (!canceled) {
			Intent data = new Intent();
			data.putExtra(DATA_KEY, key);
			data.putExtra(DATA_HASH, hash);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	public static final String DATA_KEY = "key";
	public static final String DATA_HASH = "hash";
	public static final String DATA_MEDIA_TYPE = "media_type";
	public static final String DATA_TAG = "tag";
    /**
     * Skips showing once onDestroy has run and logs any exception, so a background callback cannot
     * crash the activity.
     */
    protected void showDialogSafely(int id,Bundle args) {
        try {
            if(!isActivityDestroyed())
               showDialog(id,args);
        } catch (Throwable e) {
           e.printStackTrace();
        }
    }

	protected void showDialogSafely(int id) {
		try {
			showDialog(id);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
