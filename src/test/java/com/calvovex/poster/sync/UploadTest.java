/*
 * Drives the upload services against the StandInServer and collects UploadEvent and
 * ImageProcessedEvent posts from the default EventBus in arrival order. The batch test inserts
 * shoots for two users and runs BatchUploadService until the server holds five posters. It checks
 * the uploaded images and fields, then waits for the uploaded shoots to leave the table. The
 * single-upload tests run UploadImageService once for each watermark position and once with a
 * refused token. The processing test checks ProcessImageService's events and the output image
 * sizes.
 */
package com.calvovex.poster.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.ui.event.ImageProcessedEvent;
import com.calvovex.poster.ui.event.UploadEvent;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.WatermarkPosition;
import com.calvovex.poster.widget.ProcessStatus;
import com.calvovex.poster.widget.UploadStatus;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadTest extends StandIn {
    /**
     * Events are kept in arrival order, because the processing test reads results by index.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus of this generation finds subscriber methods by the name onEvent and the parameter
     * type, so each event type needs its own overload.
     */
    public void onEvent(UploadEvent event) {
        events.add(event);
    }

    public void onEvent(ImageProcessedEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        // The stored user id decides which shoots the batch upload sends; the u9 shoot is left
        // alone.
        PrefUtils.setUserId(context, "u1");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * images sets that many image columns in the order poster, facade, internal, others, so it can
     * be at most 4. Widths are 40 plus the image index, and heights fall between 20 and 59 from
     * the shoot id's hash, so the files differ from shoot to shoot.
     */
    private void insertShoot(String userId, String shootId, String shop, int images) throws Exception {
        ContentValues values = new ContentValues();
        values.put("shoot_user_id", userId);
        values.put("shoot_id", shootId);
        values.put("shoot_created", System.currentTimeMillis());
        values.put("shoot_gps", "[116.4, 39.9]");
        values.put("shoot_location", "路" + shootId);
        values.put("shoot_shop_name", shop);
        values.put("shoot_position_telephone", "138" + shootId);
        values.put("shoot_position_name", "店员");
        String[] kinds = {"poster", "facade", "internal", "others"};
        for (int i = 0; i < images; i++) {
            // Files are named by shoot id and index, so shoot s4's first image is s40.jpg, the
            // name checked below.
            values.put("shoot_original_" + kinds[i], Uri.fromFile(StandIn.image(shootId + i + ".jpg", 40 + i, 20 + Math.abs(shootId.hashCode() % 40))).toString());
        }
        context.getContentResolver().insert(PosterContract.Shoots.CONTENT_URI, values);
    }

    @Test
    public void batchUploadsEveryImageInOrderAndPublishesTheUsersShoots() throws Exception {
        insertShoot("u1", "s4", "四图店", 4);
        insertShoot("u1", "s2", "两图店", 2);
        insertShoot("u9", "other", "别人的店", 1);
        // Only the two u1 shoots are sent: four images plus two gives the six uploaded files.
        BatchUploadService.startService(context);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five posters are awaited; the two new shoots sit at positions 3 and 4.
                return server.posters.size() == 5;
            }
        });
        assertEquals(6, server.files.size());
        // The two shoots may be published in either order, so the four-image one is found by its
        // shop name.
        JsonObject four = server.posters.get(3).get("shop_name").getAsString().equals("四图店")
                ? server.posters.get(3) : server.posters.get(4);
        assertEquals(4, four.getAsJsonArray("pics").size());
        for (int i = 0; i < 4; i++) {
            String url = four.getAsJsonArray("pics").get(i).getAsString();
            // Each file is stored under the last path segment of its url. Matching byte lengths
            // against s40.jpg to s43.jpg shows that the pics keep the column order.
            byte[] uploaded = server.files.get(url.substring(url.lastIndexOf('/') + 1));
            assertEquals(new File(context.getCacheDir(), "s4" + i + ".jpg").length(), uploaded.length);
        }
        assertEquals("路s4", four.get("location").getAsString());
        assertEquals("138s4", four.get("position_telephone").getAsString());
        assertEquals(116.4, four.getAsJsonArray("gps").get(0).getAsDouble(), 0);
        assertEquals(PrefUtils.getDeviceTokenGuid(context), four.get("device_token").getAsString());

        // The second wait ends once the published u1 shoots are gone and only the other user's row
        // remains.
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = context.getContentResolver().query(PosterContract.Shoots.CONTENT_URI,
                        new String[]{"shoot_id"}, null, null, null);
                int count = cursor.getCount();
                cursor.moveToFirst();
                boolean onlyOther = count == 1 && cursor.getString(0).equals("other");
                cursor.close();
                return onlyOther;
            }
        });
    }

    @Test
    public void singleUploadWithEachWatermarkGivesTheStandInsKeyAndHash() throws Exception {
        for (final WatermarkPosition position : WatermarkPosition.values()) {
            // Clearing per position makes events.get(0) this round's upload result.
            events.clear();
            // The same file name is rewritten each round with a fresh 2000 x 1500 JPEG.
            File image = StandIn.image("single.jpg", 2000, 1500);
            UploadImageService.startService(context, Uri.fromFile(image), 7, 60, position);
            StandIn.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !events.isEmpty();
                }
            });
            UploadEvent event = (UploadEvent) events.get(0);
            assertEquals(UploadStatus.SUCCESS, event.status);
            assertEquals(7, event.id);
            assertTrue(server.files.containsKey(event.key));
            // The server's reply uses the same value for key and hash, and the file is stored
            // under that key.
            assertEquals(event.key, event.hash);
        }
    }

    @Test
    public void refusedUploadGivesFailed() throws Exception {
        // The server rejects this token, so nothing is stored and the event reports FAILED.
        // StandIn.start sets the token again before the next test.
        System.setProperty(com.calvovex.poster.util.cloud.CloudManager.UPLOAD_TOKEN_SETTING, "wrong:token:e30=");
        UploadImageService.startService(context, Uri.fromFile(StandIn.image("refused.jpg", 20, 20)), 3, 60,
                WatermarkPosition.NONE);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals(UploadStatus.FAILED, ((UploadEvent) events.get(0)).status);
        assertTrue(server.files.isEmpty());
    }

    @Test
    public void processImageCompressesAndWritesAPreviewWhenAsked() throws Exception {
        File image = StandIn.image("process.jpg", 2400, 1800);
        File preview = new File(context.getCacheDir(), "preview.jpg");
        // Three jobs run: one with a preview file, one without a preview, and one whose preview
        // path lies inside the preview file rather than a directory, so that job fails.
        ProcessImageService.startService(context, Uri.fromFile(image), Uri.fromFile(preview), 5, 80,
                WatermarkPosition.RIGHT_BOTTOM);
        File plain = StandIn.image("plain.jpg", 1500, 3000);
        ProcessImageService.startService(context, Uri.fromFile(plain), 6, 80, WatermarkPosition.FULL_SCREEN);
        ProcessImageService.startService(context, Uri.fromFile(plain), Uri.fromFile(new File(preview, "no-dir.jpg")), 8, 80,
                WatermarkPosition.NONE);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() == 3;
            }
        });
        // Events come in start order, because runUntil runs the started services one after
        // another.
        assertEquals(ProcessStatus.SUCCESS, ((ImageProcessedEvent) events.get(0)).status);
        assertEquals(ProcessStatus.FAILED, ((ImageProcessedEvent) events.get(2)).status);
        assertEquals(5, ((ImageProcessedEvent) events.get(0)).id);
        assertEquals(Uri.fromFile(preview), ((ImageProcessedEvent) events.get(0)).previewUri);
        assertEquals(6, ((ImageProcessedEvent) events.get(1)).id);
        assertEquals(null, ((ImageProcessedEvent) events.get(1)).previewUri);
        // The source file is overwritten with the processed result, and the long side shrinks to
        // 1080 with the ratio kept. So 2400 x 1800 becomes 1080 x 810, and the portrait 1500 x
        // 3000 becomes 540 x 1080. The preview comes out at 300 x 225.
        assertWithin(image, 1080, 810);
        assertWithin(preview, 300, 225);
        assertWithin(plain, 540, 1080);
    }

    private static void assertWithin(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without decoding
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }
}
