/*
 * Wraps one Qiniu UploadManager held in a static instance. The constructor reads the upload host
 * and token from system properties once, so init must run again after they change; getInstance
 * builds the first instance lazily. uploadImage sends a local file with that token, either to a
 * raw Qiniu handler or, in its second form, mapped onto a BaseUploadCallback. The static helpers
 * build download and thumbnail urls.
 */
package com.calvovex.poster.util.cloud;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.calvovex.poster.sync.SyncHelper;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

import java.io.File;

/**
 * Uploads images to the cloud storage. Its upload host and token come from the settings
 * "poster.upload" and "poster.upload.token"; uploaded files are served back under the server's
 * "/files/" path.
 */
public class CloudManager {
    public static final String UPLOAD_HOST_SETTING = "poster.upload";
    public static final String UPLOAD_TOKEN_SETTING = "poster.upload.token";
    private static final String DEFAULT_UPLOAD_HOST = "upload.qiniup.com";
    /**
     * Side length for previews when the view has no size yet.
     */
    private static final int DEFAULT_PREVIEW_LENGTH = 300;

    private static CloudManager instance;
    private final UploadManager uploadManager;
    private final String token;

    private CloudManager() {
        // A fixed zone sends every upload to the one configured host.
        Configuration config = new Configuration.Builder()
                .zone(new FixedZone(new String[]{System.getProperty(UPLOAD_HOST_SETTING, DEFAULT_UPLOAD_HOST)}))
                .useHttps(false)
                .build();
        uploadManager = new UploadManager(config);
        token = System.getProperty(UPLOAD_TOKEN_SETTING, "");
    }

    /**
     * Reads the settings anew.
     */
    public static void init(Context context) {
        // Replaces any earlier instance; callers still holding the old one keep its settings.
        instance = new CloudManager();
    }

    public static CloudManager getInstance() {
        if (instance == null) {
            instance = new CloudManager();
        }
        return instance;
    }

    public void uploadImage(Uri uri, UpCompletionHandler completionHandler, UploadOptions options) {
        // Only the uri's path is used, so it must name a local file; the key is passed as null.
        uploadManager.put(new File(uri.getPath()), null, token, completionHandler, options);
    }

    public void uploadImage(Uri uri, final BaseUploadCallback callback) {
        uploadImage(uri, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Success hands over the server's JSON response; any other outcome wraps
                // info.error in an Exception.
                if (info.isOK()) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(new Exception(info.error));
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                // percent runs from 0 to 1 and is reported out of 100, truncated, so 0.427 gives
                // 42.
                callback.onProcess((long) (percent * 100), 100);
            }
        }, null));
    }

    public static String generateRemoteUri(String key) {
        // Builds the download url of a stored key under the server url from SyncHelper.
        return SyncHelper.getServerUrl() + "/files/" + key;
    }

    /**
     * The url of a thumbnail sized for the view, or 300 px when it is not laid out yet.
     */
    public static String makePreviewUrl(String url, ImageView imageView) {
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : DEFAULT_PREVIEW_LENGTH;
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : DEFAULT_PREVIEW_LENGTH;
        // url must not carry a query yet: a 120x80 view gives url?imageView/1/w/120/h/80, and an
        // unmeasured view gets 300 by 300.
        return url + "?imageView/1/w/" + width + "/h/" + height;
    }
}
