/*
 * Tests the shoot-publishing flow: a camera round trip is simulated for each photo slot, the form
 * is filled, and submission is checked against `server.posters`, `server.files` and the local
 * Shoots table. Every test first registers `MediaScanner` under the MediaStore authority; its
 * `call` answers with a file uri for the path passed in. Other tests cover the only-WiFi path,
 * where a draft is kept until WiFi connects. The rest cover slot tags across recreation and the
 * results, error toast and cancel handling of `PhotoUploadActivity`.
 */
package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PhotographActivityTest extends StandIn {

    /** The device's media scanner, which a camera intent with a file: output asks for that file's uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Ignores `method` and `extras` and returns EXTRA_STREAM as a file: uri for `arg` taken as
         * a path, so every call gets the same kind of answer.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations do nothing: no cursor, no type, no inserted uri and zero rows
         * changed. Only `call` has behavior.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registered before each test so the activity's call into the MediaStore authority reaches
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        PrefUtils.setUserId(context, "u1");
    }

    /** The camera's part: writes a photo to the requested file and returns. */
    private static void shoot(final PhotographActivity activity, final int slot, int width) throws Exception {
        activity.findViewById(slot).performClick();
        // The slot click must have started a camera intent; its EXTRA_OUTPUT uri names the file
        // the test writes.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        // Writes a width-by-1500 JPEG at quality 90, so the two slots get images of different
        // sizes (2000 and 1200 wide).
        Bitmap.createBitmap(width, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result intent is empty, so the activity has to read the photo from the output file
        // it chose, not from the result data.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The slot's tag becoming non-null is the sign that its photo has been handled.
        StandIn.runUntil(() -> activity.findViewById(slot).getTag() != null);
    }

    /**
     * Shoots only the poster and internal slots and fills four text fields. The facade slot stays
     * empty, which slotsSurviveRecreation relies on.
     */
    private PhotographActivity fill(ActivityController<PhotographActivity> controller) throws Exception {
        PhotographActivity activity = controller.get();
        shoot(activity, R.id.slot_poster, 2000);
        shoot(activity, R.id.slot_internal, 1200);
        ((EditText) activity.findViewById(R.id.shop_name)).setText("新开小馆");
        ((EditText) activity.findViewById(R.id.location)).setText("新路8号");
        ((EditText) activity.findViewById(R.id.telephone)).setText("13900000000");
        ((EditText) activity.findViewById(R.id.contact)).setText("王经理");
        return activity;
    }

    /**
     * Counts the rows in the Shoots table, which hold unpublished drafts, and closes the cursor.
     */
    private int drafts() {
        Cursor cursor = context.getContentResolver().query(PosterContract.Shoots.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aSubmittedShootIsPublishedWithItsFieldsAndNoDraftLeft() throws Exception {
        PhotographActivity activity = fill(Robolectric.buildActivity(PhotographActivity.class).setup());
        activity.findViewById(R.id.submit).performClick();
        // Waits until the server holds a fourth poster and the draft table is empty, so publishing
        // must both send the shoot and delete its local row.
        StandIn.runUntil(() -> server.posters.size() == 4 && drafts() == 0);
        JsonObject poster = server.posters.get(3);
        assertEquals("新开小馆", poster.get("shop_name").getAsString());
        assertEquals("新路8号", poster.get("location").getAsString());
        assertEquals("13900000000", poster.get("position_telephone").getAsString());
        assertEquals("王经理", poster.get("position_name").getAsString());
        // `gps` holds longitude first and must match exactly, since the tolerance is zero.
        assertEquals(116.467448, poster.getAsJsonArray("gps").get(0).getAsDouble(), 0);
        assertEquals(2, poster.getAsJsonArray("pics").size());
        // Two pictures on the poster and two uploaded files: one for each slot that was shot.
        assertEquals(2, server.files.size());
    }

    @Test
    public void onlyWiFiWithoutWiFiKeepsADraftThatMyPostersShowsAndPublishesOnceWiFiConnects() throws Exception {
        PrefUtils.setOnlyWiFi(context, true);
        ActivityController<PhotographActivity> controller = Robolectric.buildActivity(PhotographActivity.class).setup();
        fill(controller).findViewById(R.id.submit).performClick();
        // With only-WiFi on and no WiFi, submitting must start no service.
        assertNull(shadowOf(controller.get()).getNextStartedService());
        controller.pause().stop().destroy();
        // The draft row survives the activity being destroyed.
        assertEquals(1, drafts());
        MyPostersActivity myPosters = Robolectric.buildActivity(MyPostersActivity.class).setup().get();
        // My Posters shows the draft as its single card, read through PosterListsTest.cards.
        assertEquals("新开小馆", PosterListsTest.cards(myPosters, 1).get(0));

        // Sets the active network to connected WiFi; the CONNECTIVITY_ACTION broadcast after it is
        // what triggers publishing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the broadcast the end state must match a direct submit: a fourth poster and no
        // draft left.
        StandIn.runUntil(() -> server.posters.size() == 4 && drafts() == 0);
    }

    @Test
    public void slotsSurviveRecreation() throws Exception {
        ActivityController<PhotographActivity> controller = Robolectric.buildActivity(PhotographActivity.class).setup();
        String poster = (String) fill(controller).findViewById(R.id.slot_poster).getTag();
        controller.recreate();
        assertEquals(poster, controller.get().findViewById(R.id.slot_poster).getTag());
        assertNull(controller.get().findViewById(R.id.slot_facade).getTag());
    }

    /**
     * Passes the image as `media_uri` and waits until the activity finishes, whether it succeeds
     * or fails.
     */
    private PhotoUploadActivity upload(File image) throws Exception {
        Intent intent = new Intent(context, PhotoUploadActivity.class).putExtra("media_uri", Uri.fromFile(image));
        final PhotoUploadActivity activity = Robolectric.buildActivity(PhotoUploadActivity.class, intent).setup().get();
        StandIn.runUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void photoUploadReturnsTheKeyAndHashOfTheStampedUpload() throws Exception {
        PhotoUploadActivity activity = upload(StandIn.image("stamp.jpg", 800, 600));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String key = shadowOf(activity).getResultIntent().getStringExtra(PhotoUploadActivity.DATA_KEY);
        assertTrue(server.files.containsKey(key));
        // DATA_HASH carries the same value as DATA_KEY, and that key names the file the server
        // stored.
        assertEquals(key, shadowOf(activity).getResultIntent().getStringExtra(PhotoUploadActivity.DATA_HASH));

        upload(new File(context.getCacheDir(), "missing.jpg"));
        // A file that does not exist ends in a toast that starts with the read-error text; only
        // the prefix is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法读取选择的图片"));

        // Back on the progress dialog while the image is still being processed.
        PausedExecutorService processing = new PausedExecutorService();
        // A paused executor holds the AsyncTask work, so the dialog can be cancelled while
        // processing is still pending.
        ShadowPausedAsyncTask.overrideExecutor(processing);
        Intent intent = new Intent(context, PhotoUploadActivity.class).putExtra("media_uri", Uri.fromFile(StandIn.image("back.jpg", 80, 60)));
        PhotoUploadActivity cancelled = Robolectric.buildActivity(PhotoUploadActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the progress dialog finishes the activity at once, before any work has run.
        assertTrue(cancelled.isFinishing());
        // Running the held work afterwards must not override the cancel: the result code stays
        // RESULT_CANCELED.
        processing.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
