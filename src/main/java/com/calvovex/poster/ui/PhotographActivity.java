/*
 * Collects a shoot through four image slots. Each slot launches the camera into a new file, hands
 * the captured file to a background processing service, and gets the result back as a sticky
 * ImageProcessedEvent. The filled slots and the slot and file of the capture in progress survive
 * recreation through the saved-instance bundle; the location does not. Submit needs a poster photo
 * and a shop name. It builds a Shoot from the slots, the text fields, the location and the user
 * id, inserts it into the Shoots table, and starts the batch upload only when only-Wi-Fi is off or
 * Wi-Fi is connected.
 */
package com.calvovex.poster.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.io.model.Shoot;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.BatchUploadService;
import com.calvovex.poster.sync.ProcessImageService;
import com.calvovex.poster.sync.UploadImageService;
import com.calvovex.poster.ui.event.ImageProcessedEvent;
import com.calvovex.poster.ui.state.ImageSavedInstanceState;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.WatermarkPosition;
import com.calvovex.poster.widget.ProcessStatus;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shoots a poster: the poster, facade, internal and other photos, each taken by the camera and
 * processed, and the shop's name, telephone and contact. Submit saves the shoot as a draft of the
 * current user and uploads it when the only-Wi-Fi setting allows it now.
 */
public class PhotographActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to tell the camera result apart from others.
     */
    private static final int REQ_TAKE_PHOTO = 1;
    /**
     * Quality handed to the processing service for the processed image.
     */
    private static final int QUALITY = 80;
    private static final String EXTRA_SLOTS = "slots";
    private static final String EXTRA_PENDING_SLOT = "pending_slot";
    private static final String EXTRA_PENDING_FILE = "pending_file";
    /**
     * The order is fixed: index 0 poster, 1 facade, 2 internal, 3 others. submit() maps slots[i]
     * to Shoot fields by these indexes, so reordering changes which field each photo lands in.
     */
    private static final int[] SLOT_IDS = {R.id.slot_poster, R.id.slot_facade, R.id.slot_internal, R.id.slot_others};

    /**
     * Holds only slots that got a successful processed image, at most one entry per viewId,
     * because onEventMainThread reuses an existing entry.
     */
    private ArrayList<ImageSavedInstanceState> mSlots = new ArrayList<ImageSavedInstanceState>();
    /**
     * The slot and file of the capture in progress are saved with the instance state, because the
     * activity can be recreated while the camera app is in front.
     */
    private int mPendingSlot;
    private File mPendingFile;
    /**
     * Latest fix from onLocated; while it is null, submit uses fallback coordinates.
     */
    private BDLocation mLocation;

    /**
     * A "poster" folder under the public Pictures directory, created on demand. It throws
     * IOException when the folder neither exists nor can be made, and callers turn that into a
     * toast.
     */
    private static File pictureDir() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "poster");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        return dir;
    }

    public static File createCropImageFile() throws IOException {
        // createTempFile adds a unique part between prefix and suffix, so repeated calls don't
        // overwrite each other.
        return File.createTempFile("CROP_", ".jpg", pictureDir());
    }

    /**
     * A new image file; a preview one when asked.
     */
    public static File createImageFile(boolean preview) throws IOException {
        // The prefix is the only difference: PREVIEW_ for the processed preview, IMG_ for the
        // camera's full image.
        return File.createTempFile(preview ? "PREVIEW_" : "IMG_", ".jpg", pictureDir());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photograph);
        setTitle(R.string.title_shoot);
        // Each listener captures its own slot id, which then travels with the capture and
        // processing and comes back as event.id.
        for (final int slotId : SLOT_IDS) {
            findViewById(slotId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto(slotId);
                }
            });
        }
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        if (savedInstanceState != null) {
            // The restored list replaces the empty one from the field initializer.
            mSlots = savedInstanceState.getParcelableArrayList(EXTRA_SLOTS);
            mPendingSlot = savedInstanceState.getInt(EXTRA_PENDING_SLOT);
            String pending = savedInstanceState.getString(EXTRA_PENDING_FILE);
            mPendingFile = pending == null ? null : new File(pending);
            // The views are rebuilt empty, so each restored slot is drawn again.
            for (ImageSavedInstanceState slot : mSlots) {
                showSlot(slot);
            }
        }
        setNeedRegister(true);
        startLocService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_SLOTS, mSlots);
        outState.putInt(EXTRA_PENDING_SLOT, mPendingSlot);
        // Stored as a path string; null when no capture is pending.
        outState.putString(EXTRA_PENDING_FILE, mPendingFile == null ? null : mPendingFile.getPath());
    }

    @Override
    protected void onLocated(BDLocation location) {
        mLocation = location;
    }

    private void takePhoto(int slotId) {
        try {
            // A fresh file for each shot, so a retake does not overwrite another slot's image.
            mPendingFile = createImageFile(false);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after the file exists, so a failure leaves the previous pending slot as it was.
        mPendingSlot = slotId;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning a
        // thumbnail in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPendingFile));
        startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes go to the base class; the null check skips a
        // result that has no file for it.
        if (requestCode == REQ_TAKE_PHOTO && resultCode == RESULT_OK && mPendingFile != null) {
            try {
                // A second new file receives the preview, and the slot id rides along to come back
                // as event.id.
                ProcessImageService.startService(this, Uri.fromFile(mPendingFile),
                        Uri.fromFile(createImageFile(true)), mPendingSlot, QUALITY, WatermarkPosition.RIGHT_BOTTOM);
            } catch (IOException e) {
                Toast.makeText(this, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A processed photo fills its slot; a failed one leaves the slot as it was.
     */
    public void onEventMainThread(ImageProcessedEvent event) {
        // Removed before the status check, so a failed result is consumed too and not delivered
        // again.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.status != ProcessStatus.SUCCESS) return;
        ImageSavedInstanceState slot = slot(event.id);
        // The first success for a slot adds it; a retake updates the existing entry in place.
        if (slot == null) {
            slot = new ImageSavedInstanceState();
            slot.viewId = event.id;
            mSlots.add(slot);
        }
        slot.status = event.status;
        // displayPath keeps the full uri string, and previewPath keeps only the preview's file
        // path, or null when the service gave none.
        slot.displayPath = event.uri.toString();
        slot.previewPath = event.previewUri == null ? null : event.previewUri.getPath();
        showSlot(slot);
    }

    private ImageSavedInstanceState slot(int viewId) {
        for (ImageSavedInstanceState slot : mSlots) {
            if (slot.viewId == viewId) return slot;
        }
        return null;
    }

    private void showSlot(ImageSavedInstanceState slot) {
        ImageView view = (ImageView) findViewById(slot.viewId);
        // Null when the id isn't in this layout; the slot stays in mSlots all the same.
        if (view != null) {
            // The tag keeps the full image's uri on the view, while the loader is given the
            // smaller preview path.
            view.setTag(slot.displayPath);
            imageLoader.loadImage(slot.previewPath, view);
        }
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void submit() {
        ImageSavedInstanceState poster = slot(R.id.slot_poster);
        // A poster photo and a non-blank shop name are required; the other slots and fields may be
        // empty.
        if (poster == null || text(R.id.shop_name).isEmpty()) {
            Toast.makeText(this, getString(R.string.hint_shoot_required), Toast.LENGTH_SHORT).show();
            return;
        }
        Shoot shoot = new Shoot();
        // The same fallback place as the lists until a fix arrives, longitude first.
        shoot.gps = new String[]{mLocation == null ? "116.467448" : String.valueOf(mLocation.getLongitude()),
                mLocation == null ? "39.965903" : String.valueOf(mLocation.getLatitude())};
        shoot.created = System.currentTimeMillis();
        // An empty slot becomes {null, null}. With only a poster taken, slots[1] to slots[3] are
        // null pairs and the matching Shoot fields stay null.
        String[][] slots = new String[SLOT_IDS.length][];
        for (int i = 0; i < SLOT_IDS.length; i++) {
            ImageSavedInstanceState slot = slot(SLOT_IDS[i]);
            slots[i] = slot == null ? new String[]{null, null} : new String[]{slot.displayPath, slot.previewPath};
        }
        shoot.original_poster = slots[0][0];
        shoot.preview_poster = slots[0][1];
        shoot.original_facade = slots[1][0];
        shoot.preview_facade = slots[1][1];
        shoot.original_internal = slots[2][0];
        shoot.preview_internal = slots[2][1];
        shoot.original_others = slots[3][0];
        shoot.preview_others = slots[3][1];
        // The location typed on the form, kept apart from the gps pair.
        shoot.location = text(R.id.location);
        shoot.shop_name = text(R.id.shop_name);
        shoot.position_telephone = text(R.id.telephone);
        shoot.position_name = text(R.id.contact);
        shoot.userId = PrefUtils.getUserId(this);
        // Called last, after every field of the shoot is filled in.
        shoot.generateShootId();

        // gps is stored in its Arrays.toString form; the fallback pair gives "[116.467448,
        // 39.965903]".
        ContentValues values = UploadImageService.toContentValues(shoot, Arrays.toString(shoot.gps));
        getContentResolver().insert(PosterContract.Shoots.CONTENT_URI, values);

        // Uploads now unless only-Wi-Fi is on and the device is off Wi-Fi; the row was already
        // inserted either way.
        if (!PrefUtils.getOnlyWiFi(this) || AndroidUtils.isWiFi(this)) {
            BatchUploadService.startService(this);
            Toast.makeText(this, getString(R.string.hint_uploading), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.hint_saved_as_draft), Toast.LENGTH_SHORT).show();
        }
        // Closes in both cases; a started upload carries on in its service.
        finish();
    }
}
