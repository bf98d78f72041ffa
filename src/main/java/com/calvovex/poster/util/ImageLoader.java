/*
 * Decodes an image on AsyncTask's thread pool, from the network for http urls and from disk
 * otherwise, then sets it on the view back on the main thread. The url is stored as a view tag
 * first and checked again at the end, so a reused view shows only its latest request.
 */
package com.calvovex.poster.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a url or a local path into an ImageView off the main thread.
 */
public class ImageLoader {
    private final Context mContext;

    public ImageLoader(Context context) {
        // Keeps the application context, so the loader holds no activity.
        mContext = context.getApplicationContext();
    }

    public void loadImage(final String url, final ImageView imageView) {
        // A null or empty url returns before the tag changes, leaving the view as it was.
        if (url == null || url.isEmpty()) return;
        imageView.setTag(com.calvovex.poster.R.id.image_url, url);
        // The thread pool runs several loads in parallel rather than one after another.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    if (!url.startsWith("http")) {
                        return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
                    }
                    InputStream in = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                } catch (Exception e) {
                    LogUtils.LOGD("ImageLoader", "Can't load " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && url.equals(imageView.getTag(com.calvovex.poster.R.id.image_url))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
