/*
 * Prepares and uploads images to cloud storage from a background IntentService, and reports
 * progress and results on the default EventBus. A single-image request first compresses or
 * watermarks the file, then uploads it. A batch request uploads only the first URI from
 * onHandleIntent. Each UpCompletionCallback then starts the next upload, so uploads run strictly
 * in order. After each successful batch step, the shoot row is re-read from the content provider,
 * the matching URL column is set, and the row is written back. After the last image the finished
 * values go to PostShootService.
 */
package com.calvovex.poster.sync;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.calvovex.poster.R;
import com.calvovex.poster.io.model.Shoot;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.provider.ShootQuery;
import com.calvovex.poster.ui.event.UpdateProgressEvent;
import com.calvovex.poster.ui.event.UpdateProgressNodeEvent;
import com.calvovex.poster.ui.event.UploadEvent;
import com.calvovex.poster.util.ImageUtils;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.WatermarkPosition;
import com.calvovex.poster.util.cloud.CloudManager;
import com.calvovex.poster.widget.UploadStatus;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import static com.calvovex.poster.util.LogUtils.LOGD;

/**
 * Compresses and uploads one image, or uploads the images of one shoot one after another, and
 * reports progress and results through EventBus.
 */
public class UploadImageService extends IntentService {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_QUALITY = "quality";
    private static final String EXTRA_WATERMARK_POSITION = "watermark_position";
    private static final String EXTRA_SHOOT_ID = "id";
    private static final String EXTRA_VIEW_POSITION = "view_position";
    private static final String EXTRA_BATCH_URIS = "batch_uris";
    private static final String TAG = LogUtils.makeLogTag(UploadImageService.class);
    /**
     * Upper bound passed as both the width and the height limit to every ImageUtils call below.
     */
    private static final int MAX_LENGTH = 1080;

    /**
     * Single-image entry point. CloudManager is initialised here, before the worker thread calls
     * CloudManager.getInstance(). The id is echoed back in every progress and result event, so the
     * caller can match events to its request.
     */
    public static void startService(Context context, Uri uri, int id, int quality, WatermarkPosition watermarkPosition) {
        CloudManager.init(context);
        Intent intent = new Intent(context, UploadImageService.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_QUALITY, quality);
        intent.putExtra(EXTRA_WATERMARK_POSITION, watermarkPosition);
        context.startService(intent);
    }

    /**
     * Batch entry point. The URIs are uploaded in array order, and position 1 to 4 picks which URL
     * column of the shoot row each result fills. The shoot id selects the row to update, and
     * viewPosition is only echoed back in events.
     */
    public static void startService(Context context, Uri[] uris, String shootId, int viewPosition) {
        CloudManager.init(context);
        Intent intent = new Intent(context, UploadImageService.class);
        intent.putExtra(EXTRA_BATCH_URIS, uris);
        intent.putExtra(EXTRA_SHOOT_ID, shootId);
        intent.putExtra(EXTRA_VIEW_POSITION, viewPosition);
        context.startService(intent);
    }

    public UploadImageService() {
        super("UploadIntentService");
    }

    /**
     * The presence of the URI array decides the mode, so a batch intent ignores the single-image
     * extras. This method starts only the first upload; the rest of a batch is chained from
     * UpCompletionCallback.complete.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String shootId = intent.getStringExtra(EXTRA_SHOOT_ID);
        int viewPosition = intent.getIntExtra(EXTRA_VIEW_POSITION, 0);

        Uri[] uris = null;
        // The extra arrives as Parcelable[], so each element is cast back to Uri one by one rather
        // than casting the whole array.
        Parcelable[] parcelables = intent.getParcelableArrayExtra(EXTRA_BATCH_URIS);
        if (parcelables != null) {
            uris = new Uri[parcelables.length];
            int i = 0;
            for (Parcelable parcelable : parcelables) {
                uris[i++] = (Uri) parcelable;
            }
        }

        if (uris == null) {
            int id = intent.getIntExtra(EXTRA_ID, -1);
            Uri mediaUri = intent.getParcelableExtra(EXTRA_URI);
            int quality = intent.getIntExtra(EXTRA_QUALITY, 100);
            WatermarkPosition watermarkPosition = (WatermarkPosition) intent.getSerializableExtra(EXTRA_WATERMARK_POSITION);

            LOGD(TAG, "Media path: " + (mediaUri == null ? "mediaUri is null" : mediaUri.getPath()));
            // The watermark position picks the processing: full-screen watermark, corner
            // watermark, or plain compression when the position is null or any other value. A null
            // URI is passed on as an empty path.
            if (watermarkPosition == WatermarkPosition.FULL_SCREEN) {
                ImageUtils.watermark(getApplicationContext(), mediaUri == null ? "" : mediaUri.getPath(),
                        R.drawable.icon_watermark_full_screen, MAX_LENGTH, MAX_LENGTH, quality);
            } else if (watermarkPosition == WatermarkPosition.RIGHT_BOTTOM) {
                ImageUtils.watermarkAtRightBottom(getApplicationContext(), mediaUri == null ? "" : mediaUri.getPath(),
                        R.drawable.icon_watermark_square, MAX_LENGTH, MAX_LENGTH, quality);
            } else {
                ImageUtils.compress(mediaUri == null ? "" : mediaUri.getPath(), MAX_LENGTH, MAX_LENGTH, quality);
            }
            // The single upload uses index 1 of total 1, so the first completion is also the last
            // and goes straight to the final SUCCESS or FAILED event.
            CloudManager.getInstance().uploadImage(mediaUri, new UpCompletionCallback(this, id, new Uri[]{mediaUri}), new UploadOptions(null, null, false, new UploadProgressCallback(id), null));
            EventBus.getDefault().post(new UpdateProgressEvent(id, 0, shootId, viewPosition));
        } else {
            // The first batch step is index 1 of uris.length with no finished progress yet, so
            // progress events start at 0.
            CloudManager.getInstance().uploadImage(uris[0], new UpCompletionCallback(this, uris, 1, uris.length, shootId, viewPosition), new UploadOptions(null, null, false, new UploadProgressCallback(this, 1, uris.length, 0, shootId, viewPosition), null));
            // A batch announces itself twice: a bare zero-progress event, then one carrying id -1,
            // which is the id every batch callback reports.
            EventBus.getDefault().post(new UpdateProgressEvent(0));
            EventBus.getDefault().post(new UpdateProgressEvent(-1, 0, shootId, viewPosition));
        }
    }

    /**
     * Handles the result of one upload. In batch mode it also advances to the next URI by building
     * a fresh callback with index + 1. The index is 1-based, so uris[index - 1] is always the file
     * that just finished.
     */
    static class UpCompletionCallback implements UpCompletionHandler {

        /**
         * Defaults give a single upload the shape of a one-item batch: position 1 of 1, with batch
         * id -1.
         */
        private static final int defaultId = -1;
        private static final int defaultIndex = 1;
        private static final int defaultTotal = 1;
        private Context context;
        private int id;
        private String shootId;
        private int index;
        private int total;
        private int viewPosition;
        private Uri[] uris;

        /**
         * Single-image form. shootId stays null, so complete() never reads or writes a shoot row
         * and passes null values to PostShootService.
         */
        public UpCompletionCallback(Context context, int id, Uri[] uris) {
            this.context = context;
            this.id = id;
            this.uris = uris;
            this.index = defaultIndex;
            this.total = defaultTotal;
        }

        public UpCompletionCallback(Context context, Uri[] uris, int index, int total, String shootId, int viewPosition) {
            this.context = context;
            this.id = defaultId;
            this.uris = uris;
            this.index = index;
            this.total = total;
            this.shootId = shootId;
            this.viewPosition = viewPosition;
        }

        /**
         * Runs once per finished upload. On failure it posts FAILED for the current file and
         * stops, so later files in the batch are never uploaded.
         */
        @Override
        public void complete(String key, ResponseInfo info, JSONObject rep) {
            LOGD(TAG, "Upload success: key = " + key + ", rep = " + rep);
            String imageName = null;
            String imageHash = null;
            // The response's key becomes the name used to build the remote display URL, and its
            // hash is passed along in the success events.
            if (info.isOK()) {
                try {
                    imageName = rep.getString("key");
                    imageHash = rep.getString("hash");
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new UploadEvent(UploadStatus.FAILED,
                            id, uris[index - 1], null, null, index, viewPosition, shootId));
                }
                ContentValues contentValues = null;
                Uri uri = PosterContract.Shoots.CONTENT_URI;
                // Newest-first ordering means convertCursor takes the most recently created match
                // if the user has several rows with this shoot id.
                if (shootId != null) {
                    Cursor cursor = context.getContentResolver().query(uri, ShootQuery.PROJECTION,
                            "shoot_user_id = ? and shoot_id = ?",
                            new String[] {PrefUtils.getUserId(context.getApplicationContext()), shootId},
                            "shoot_created DESC");
                    contentValues = convertCursor(context, cursor);
                    cursor.close();
                }
                // The row is re-read on every step, so URLs stored by earlier steps are kept. This
                // only holds if updateLocalRecords actually wrote them, which needs a non-empty
                // shop name.
                if (contentValues != null) {
                    String displayUrl = CloudManager.generateRemoteUri(imageName);
                    updateDisplayUrl(contentValues, index, total, displayUrl);
                    updateLocalRecords(context, contentValues);
                }

                if (index < total) {
                    // Node progress is the share of files done. For example, with 4 files,
                    // finishing index 1 reports 1/4*100 = 25.
                    EventBus.getDefault().post(new UpdateProgressNodeEvent(UploadStatus.SUCCESS, (int) (((float) index) / total * 100), uris[index - 1], imageName, imageHash, index));
                    index++;
                    // The next callbacks start from the progress already covered. After index
                    // becomes 2 with 4 files, finishedProgress = (2-1)/4*100 = 25, so that file's
                    // bar runs from 25 towards 50.
                    CloudManager.getInstance().uploadImage(uris[index - 1],
                            new UpCompletionCallback(context, uris, index, uris.length, shootId, viewPosition),
                            new UploadOptions(null,
                                    null,
                                    false,
                                    new UploadProgressCallback(context, index, uris.length, (int) ((((float) index) - 1) / uris.length * 100), shootId, viewPosition),
                                    null));
                } else {
                    // The last file posts SUCCESS with its own name and hash, then hands the shoot
                    // values to PostShootService. Those values are null when no row was found.
                    EventBus.getDefault().post(new UploadEvent(UploadStatus.SUCCESS, id, uris[index - 1], imageName, imageHash, index, viewPosition, shootId));
                    PostShootService.startService(context, contentValues);
                }
            } else {
                EventBus.getDefault().post(new UploadEvent(UploadStatus.FAILED, id, uris[index - 1], null, null, index, viewPosition, shootId));
            }
        }
    }

    /**
     * Turns the upload library's per-file progress into one overall percentage. Each file gets an
     * equal 1/total share, added on top of the progress of the files already done.
     */
    static class UploadProgressCallback implements UpProgressHandler {

        private static final int defaultId = -1;
        private static final int defaultIndex = 1;
        private static final int defaultTotal = 1;
        private Context context;
        private int id;
        private String shootId;
        private int index;
        private int total;
        private int finishedProgress;
        private int viewPosition;

        /**
         * Single-image form: no context or shoot id, total 1 and finishedProgress 0, so the
         * reported value is the file's own percentage.
         */
        public UploadProgressCallback(int id) {
            this.id = id;
            this.index = defaultIndex;
            this.total = defaultTotal;
        }

        public UploadProgressCallback(Context context, int index, int total, int finishedProgress, String shootId, int viewPosition) {
            this.context = context;
            this.id = defaultId;
            this.index = index;
            this.total = total;
            this.finishedProgress = finishedProgress;
            this.shootId = shootId;
            this.viewPosition = viewPosition;
        }

        @Override
        public void progress(String s, double percent) {
            // percent is scaled by 100, so it is taken as a fraction where 1.0 means the file is
            // done. For example, 4 files, file 2, finishedProgress 25, percent 0.5 gives
            // (int)(50/4) + 25 = 37.
            int progress = ((int) (100 * percent / total)) + finishedProgress;
            LOGD(TAG, String.format("Uploading %d/100", progress));
            EventBus.getDefault().post(new UpdateProgressEvent(id, progress, shootId, viewPosition));
        }
    }

    /**
     * Builds ContentValues for a full shoot row from the first cursor row. Returns null when the
     * cursor is null or empty. Columns are read at the ShootQuery indices of ShootQuery.PROJECTION.
     */
    private static ContentValues convertCursor(Context context, Cursor cursor) {
        ContentValues contentValues = null;
        // Only the first row is used. A null or empty cursor leaves the result null, which callers
        // treat as "no shoot to update".
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            long shootCreated;
            String shootGps;
            String shootLocation;
            String shootOriginalPoster;
            String shootOriginalFacade;
            String shootOriginalInternal;
            String shootOriginalOthers;
            String shootPreviewPoster;
            String shootPreviewFacade;
            String shootPreviewInternal;
            String shootPreviewOthers;
            String shootId;
            String shootPosterUrl;
            String shootFacadeUrl;
            String shootInternalUrl;
            String shootOthersUrl;
            String shootShopName;
            String shootPositionTelephone;
            String shootPositionName;
            int shootProgress;

            shootCreated = cursor.getLong(ShootQuery.SHOOT_CREATED);

            shootGps = cursor.getString(ShootQuery.SHOOT_GPS);

            shootLocation = cursor.getString(ShootQuery.SHOOT_LOCATION);

            shootOriginalPoster = cursor.getString(ShootQuery.SHOOT_ORIGINAL_POSTER);

            shootOriginalFacade = cursor.getString(ShootQuery.SHOOT_ORIGINAL_FACADE);

            shootOriginalInternal = cursor.getString(ShootQuery.SHOOT_ORIGINAL_INTERNAL);

            shootOriginalOthers = cursor.getString(ShootQuery.SHOOT_ORIGINAL_OTHERS);

            shootPreviewPoster = cursor.getString(ShootQuery.SHOOT_PREVIEW_POSTER);

            shootPreviewFacade = cursor.getString(ShootQuery.SHOOT_PREVIEW_FACADE);

            shootPreviewInternal = cursor.getString(ShootQuery.SHOOT_PREVIEW_INTERNAL);

            shootPreviewOthers = cursor.getString(ShootQuery.SHOOT_PREVIEW_OTHERS);

            shootPosterUrl = cursor.getString(ShootQuery.SHOOT_POSTER_URL);

            shootFacadeUrl = cursor.getString(ShootQuery.SHOOT_FACADE_URL);

            shootInternalUrl = cursor.getString(ShootQuery.SHOOT_INTERNAL_URL);

            shootOthersUrl = cursor.getString(ShootQuery.SHOOT_OTHERS_URL);

            shootShopName = cursor.getString(ShootQuery.SHOOT_SHOP_NAME);

            shootPositionTelephone = cursor.getString(ShootQuery.SHOOT_POSITION_TELEPHONE);

            shootPositionName = cursor.getString(ShootQuery.SHOOT_POSITION_NAME);

            // shoot_user_id is not read; the row gets the current user's id below.
            shootProgress = cursor.getInt(ShootQuery.SHOOT_PROGRESS);

            shootId = cursor.getString(ShootQuery.SHOOT_ID);
            // GPS is stored as text in the form "[lat, lng]". Splitting on the comma and blanking
            // the brackets turns "[12.5, 34.0]" into "12.5" and "34.0".
            String gpsStrings[] = shootGps.split(",");
            String[] gps = new String[] {
                    gpsStrings[0].replace('[', ' ').trim(),
                    gpsStrings[1].replace(']', ' ').trim()
            };
            Shoot shoot = new Shoot();
            shoot.gps = gps;
            shoot.shootId = shootId;
            shoot.created = shootCreated;
            // Image and URL columns that are null become empty strings. Location, shop name and
            // the position fields keep null.
            shoot.original_poster = shootOriginalPoster == null ? "" : shootOriginalPoster;
            shoot.preview_poster = shootPreviewPoster == null ? "" : shootPreviewPoster;
            shoot.original_facade = shootOriginalFacade == null ? "" : shootOriginalFacade;
            shoot.preview_facade = shootPreviewFacade == null ? "" : shootPreviewFacade;
            shoot.original_internal = shootOriginalInternal == null ? "" : shootOriginalInternal;
            shoot.preview_internal = shootPreviewInternal == null ? "" : shootPreviewInternal;
            shoot.original_others = shootOriginalOthers == null ? "" : shootOriginalOthers;
            shoot.preview_others = shootPreviewOthers == null ? "" : shootPreviewOthers;
            shoot.poster_url = shootPosterUrl == null ? "" : shootPosterUrl;
            shoot.facade_url = shootFacadeUrl == null ? "" : shootFacadeUrl;
            shoot.internal_url = shootInternalUrl == null ? "" : shootInternalUrl;
            shoot.others_url = shootOthersUrl == null ? "" : shootOthersUrl;
            shoot.location = shootLocation;
            shoot.shop_name = shootShopName;
            shoot.position_telephone = shootPositionTelephone;
            shoot.position_name = shootPositionName;
            shoot.userId = PrefUtils.getUserId(context.getApplicationContext());
            shoot.progress = shootProgress;

            // The raw GPS text is written back unchanged, and the parsed array lives only on the
            // Shoot object.
            contentValues = toContentValues(shoot, shootGps);
        }
        return contentValues;
    }

    /**
     * The row of a shoot: gps is stored as given, every other column from the shoot's fields.
     */
    public static ContentValues toContentValues(Shoot shoot, String gps) {
        // Column names are written as literals and must match the provider's shoot table.
        // shoot_import_hashcode is computed from the shoot by getImportHashcode().
        ContentValues contentValues = new ContentValues();
        contentValues.put("shoot_id", shoot.shootId);
        contentValues.put("shoot_created", shoot.created);
        contentValues.put("shoot_gps", gps);
        contentValues.put("shoot_location", shoot.location);
        contentValues.put("shoot_original_poster", shoot.original_poster);
        contentValues.put("shoot_original_facade", shoot.original_facade);
        contentValues.put("shoot_original_internal", shoot.original_internal);
        contentValues.put("shoot_original_others", shoot.original_others);
        contentValues.put("shoot_preview_poster", shoot.preview_poster);
        contentValues.put("shoot_preview_facade", shoot.preview_facade);
        contentValues.put("shoot_preview_internal", shoot.preview_internal);
        contentValues.put("shoot_preview_others", shoot.preview_others);
        contentValues.put("shoot_poster_url", shoot.poster_url);
        contentValues.put("shoot_facade_url", shoot.facade_url);
        contentValues.put("shoot_internal_url", shoot.internal_url);
        contentValues.put("shoot_others_url", shoot.others_url);
        contentValues.put("shoot_shop_name", shoot.shop_name);
        contentValues.put("shoot_position_telephone", shoot.position_telephone);
        contentValues.put("shoot_position_name", shoot.position_name);
        contentValues.put("shoot_user_id", shoot.userId);
        contentValues.put("shoot_progress", shoot.progress);
        contentValues.put("shoot_import_hashcode", shoot.getImportHashcode());
        return contentValues;
    }

    private static void updateDisplayUrl(ContentValues contentValues, int index, int total, String displayUrl) {
        // Position in the batch picks the URL column: 1 poster, 2 facade, 3 internal, 4 others.
        // Any other index leaves the values unchanged.
        switch (index) {
            case 1:
                contentValues.put("shoot_poster_url", displayUrl);
                break;

            case 2:
                contentValues.put("shoot_facade_url", displayUrl);
                break;

            case 3:
                contentValues.put("shoot_internal_url", displayUrl);
                break;

            case 4:
                contentValues.put("shoot_others_url", displayUrl);
                break;
        }
    }

    private static void updateProgress(ContentValues contentValues, int progress) {
        contentValues.put("shoot_progress", progress);
    }

    /**
     * Upsert keyed only on shoot_id. Rows are written only when shoot_shop_name is non-empty;
     * otherwise nothing is stored.
     */
    private static void updateLocalRecords(Context context, ContentValues contentValues) {
        if (contentValues != null) {
            if (!contentValues.getAsString("shoot_shop_name").isEmpty()) {
                String selection = "shoot_id = ?";
                String[] selectionArgs = new String[] {contentValues.getAsString("shoot_id") };
                Cursor localCursor = context.getContentResolver().query(
                        PosterContract.Shoots.CONTENT_URI,
                        ShootQuery.PROJECTION,
                        selection,
                        selectionArgs,
                        null);
                assert localCursor != null;
                Log.i(TAG, "Found " + localCursor.getCount() + " local entries. Computing updating solution...");
                // Any existing row with this shoot id is updated in place, so repeated steps do
                // not create duplicates. Only when none exists is a new row inserted.
                if (localCursor.moveToNext()) {
                    context.getContentResolver().update(PosterContract.Shoots.CONTENT_URI,
                            contentValues,
                            selection,
                            selectionArgs);
                } else {
                    context.getContentResolver().insert(PosterContract.Shoots.CONTENT_URI,
                            contentValues);
                }
                localCursor.close();
            }
        }
    }
}
