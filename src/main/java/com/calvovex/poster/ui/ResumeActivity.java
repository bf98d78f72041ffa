/*
 * Edits and saves the signed-in user's resume profile. onCreate wires the form views, builds the
 * education label-to-value maps, restores saved upload state, starts a cursor loader on the stored
 * user row and requests /api/user/get, and FormLoader fills in the fields from that row. Tapping
 * the photo view goes through Callback to the camera or the gallery, onActivityResult hands the
 * resulting file to UploadImageService under viewId, and the upload event handlers redraw that
 * view and record its state in stateArray. submitForm sends /api/user/update with a progress
 * dialog, and the JsonObject handler closes that dialog and returns to PostersActivity once an
 * update succeeds.
 */
package com.calvovex.poster.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.sync.UploadImageService;
import com.calvovex.poster.ui.event.UpdateProgressEvent;
import com.calvovex.poster.ui.event.UploadEvent;
import com.calvovex.poster.ui.state.UploadSavedInstanceState;
import com.calvovex.poster.ui.widgets.DatePickerFragment;
import com.calvovex.poster.ui.widgets.ProgressView;
import com.calvovex.poster.ui.widgets.form.EndingEditTextFormView;
import com.calvovex.poster.ui.widgets.form.SwitchFormView;
import com.calvovex.poster.ui.widgets.form.TextFormView;
import com.calvovex.poster.util.AndroidUtils;
import com.calvovex.poster.util.ImageUtils;
import com.calvovex.poster.util.LogUtils;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.util.WatermarkPosition;
import com.calvovex.poster.util.cloud.CloudManager;
import com.calvovex.poster.widget.UploadStatus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Resume form. Fields are filled from the locally stored user row, and a fresh copy is requested
 * from /api/user/get. Photos are uploaded through UploadImageService, and saving goes through
 * SyncHelper. Upload progress, upload results and API responses come back through the
 * onEventMainThread methods.
 */
public class ResumeActivity extends BaseActivity
        implements View.OnClickListener,
        DatePickerFragment.DatePickerDialogListener {
    private static final String TAG = LogUtils.makeLogTag(ResumeActivity.class);
    /**
     * Maps each education label to its server value. reversedEduMap goes the other way. Both are
     * static and rebuilt in every onCreate.
     */
    private static HashMap<String, String> eduMap;
    private static HashMap<String, String> reversedEduMap;

    /**
     * onActivityResult switches on these codes, so they must stay distinct; REQ_PICK_PHOTO works
     * out to 2.
     */
    private static final int REQ_TAKE_PHOTO = 1;
    private static final int REQ_PICK_PHOTO = REQ_TAKE_PHOTO + 1;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate, so both sides
     * must use the same constant.
     */
    private static final String EXTRA_ARRAY = "array";
    private static final String EXTRA_VIEW_ID = "view_id";
    private static final String EXTRA_STATE_ARRAY = "state_array";

    /**
     * Passed to UploadImageService for every photo upload from this screen.
     */
    private static final int QUALITY_NORMAL = 60;
    /**
     * Id of the ProgressView that last opened the photo source dialog. It is the key into photoUris
     * and stateArray when the camera or picker returns, so it is saved across recreation.
     */
    int viewId;
    /**
     * Cache file Uri for each ProgressView id. takePhoto and pickPhoto write it before launching,
     * and onActivityResult reads it back under viewId.
     */
    SparseArray<Uri> photoUris;
    /**
     * Latest upload state for each ProgressView id, as UPLOADING, SUCCESS or FAILED. deleteImage
     * removes an entry, and after recreation only SUCCESS entries are redrawn.
     */
    SparseArray<UploadSavedInstanceState> stateArray;
    /**
     * Its tag holds the photo URL that submitForm sends; a null tag sends an empty value.
     */
    ProgressView takePhoto;
    SwitchFormView switchFormView;
    EndingEditTextFormView nameFormView, heightFormView, paymentFormView, positionFormView;
    TextFormView genderFormView, birthdayFormView, educationFormView;
    /**
     * Created by submitForm and dismissed by the JsonObject handler when any response arrives.
     */
    ProgressDialog dialog;
    /**
     * Latest fix from onLocated. It stays null until the first fix, and submitForm then sends
     * empty latitude and longitude.
     */
    BDLocation mLocation;
    /**
     * Indexed in step with gender_array, so the choice at index 1 shows ic_female.
     */
    private static int[] genderIcons = {R.drawable.ic_male, R.drawable.ic_female};

    /**
     * Both are filled from resources in onCreate; educationArray supplies the labels that are
     * paired by position with education_value_array.
     */
    private static String[] genderArray;
    private static String[] educationArray;

    /**
     * Index constants must match the order of PROJECTION, because FormLoader reads columns by
     * position.
     */
    private interface UserQuery {
        String[] PROJECTION = {
                "_id",
                "user_id",
                "user_accept_rec",
                "user_photo",
                "user_fullname",
                "user_gender",
                "user_birthday",
                "user_height",
                "user_salary",
                "user_degree",
                "user_work_opinion",
        };

        int _ID = 0;
        int USER_ID = 1;
        int USER_ACCEPT_REC = 2;
        int USER_PHOTO = 3;
        int USER_FULLNAME = 4;
        int USER_GENDER = 5;
        int USER_BIRTHDAY = 6;
        int USER_HEIGHT = 7;
        int USER_SALARY = 8;
        int USER_DEGREE = 9;
        int USER_WORK_OPINION = 10;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resume);

        // Initialised here before any upload event can call makePreviewUrl or generateRemoteUri.
        CloudManager.init(this);
        switchFormView = (SwitchFormView) findViewById(R.id.switcher);
        nameFormView = (EndingEditTextFormView) findViewById(R.id.name);
        heightFormView = (EndingEditTextFormView) findViewById(R.id.height);
        paymentFormView = (EndingEditTextFormView) findViewById(R.id.payment);

        genderFormView = (TextFormView) findViewById(R.id.gender);
        birthdayFormView = (TextFormView) findViewById(R.id.birthday);
        educationFormView = (TextFormView) findViewById(R.id.education);
        positionFormView = (EndingEditTextFormView) findViewById(R.id.position);

        takePhoto = (ProgressView) findViewById(R.id.take_photo);

        // Only these three views send clicks to onClick, which tells them apart by view id.
        genderFormView.setOnClickListener(this);
        birthdayFormView.setOnClickListener(this);
        educationFormView.setOnClickListener(this);

        // Callback receives the shot, view and delete actions from the photo view.
        takePhoto.setCallback(new Callback());

        // Both maps are replaced on every onCreate, so they always follow the current resources.
        eduMap = new HashMap<>();
        reversedEduMap = new HashMap<>();

        genderArray = getResources().getStringArray(R.array.gender_array);
        educationArray = getResources().getStringArray(R.array.education_key_array);

        // Map education labels to their server values and back
        String[] eduValueArray = getResources().getStringArray(R.array.education_value_array);
        // The j-th value is paired with the j-th label. The value array must not be longer than
        // the label array, or educationArray[j] throws. With the same length, the value at index 2
        // maps to the label at index 2 and the reverse.
        int j = 0;
        for (String value : eduValueArray) {
            eduMap.put(educationArray[j], value);
            reversedEduMap.put(value, educationArray[j]);
            j++;
        }

        if (savedInstanceState != null) {
            photoUris = savedInstanceState.getSparseParcelableArray(EXTRA_ARRAY);
            stateArray = savedInstanceState.getSparseParcelableArray(EXTRA_STATE_ARRAY);
            viewId = savedInstanceState.getInt(EXTRA_VIEW_ID);// 0 by default
            // Views show the uploads that finished before the recreation.
            for (int i = 0; i < stateArray.size(); i++) {
                UploadSavedInstanceState state = stateArray.valueAt(i);
                ProgressView progressView = (ProgressView) findViewById(state.viewId);
                // UPLOADING and FAILED entries are left undrawn, and a view whose id is not in
                // this layout is skipped.
                if (state.status == UploadStatus.SUCCESS && progressView != null) {
                    progressView.updateProgress(state.progress, state.status);
                    progressView.setTag(state.displayUrl);
                    imageLoader.loadImage(state.previewUrl, progressView.getImageView());
                }
            }
        } else {
            photoUris = new SparseArray<>();
            stateArray = new SparseArray<>();
        }
        setNeedRegister(true);

        // onCreateLoader reads only user_id, so putting the sync keys into this same bundle
        // afterwards leaves the query unchanged.
        Bundle bundle = new Bundle();
        bundle.putString("user_id", PrefUtils.getUserId(this));
        // On recreation, LoaderManager reconnects to the existing loader with id 1 instead of
        // building a new one.
        getLoaderManager().initLoader(1, bundle, new FormLoader());

        bundle.putString("arg_api_name", "/api/user/get");
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("user_id", PrefUtils.getUserId(this));
        // The params travel as one JSON string, e.g. {"user_id":"42"}.
        bundle.putString("arg_params", new Gson().toJson(paramsMap));

        SyncHelper.requestManualSync(this, bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // viewId is saved because the camera or picker may return after recreation, and
        // onActivityResult needs it to find the right photoUris entry.
        outState.putInt(EXTRA_VIEW_ID, viewId);
        outState.putSparseParcelableArray(EXTRA_ARRAY, photoUris);
        outState.putSparseParcelableArray(EXTRA_STATE_ARRAY, stateArray);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = getActionBarToolbar();
        // The custom text view in the toolbar is the save button and calls submitForm.
        TextView commitText = (TextView) toolbar.findViewById(R.id.text);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        commitText.setText(getString(R.string.save));
        title.setText(getResources().getString(R.string.menu_resume));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_up);

        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        // Up navigation behaves like onBackPressed: it opens PostersActivity and finishes this
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResumeActivity.this, PostersActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Location results arrive later through onLocated.
        startLocService();
    }

    @Override
    protected void onLocated(BDLocation location) {
        super.onLocated(location);
        mLocation = location;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both photo branches rely on viewId and on the photoUris entry written before launch. A
        // result other than RESULT_OK uploads nothing.
        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    Uri uri = photoUris.get(viewId);
                    // The camera has already written to the EXTRA_OUTPUT file, so that file is
                    // uploaded as it is.
                    UploadImageService.startService(ResumeActivity.this, uri,
                            viewId, QUALITY_NORMAL, WatermarkPosition.NONE);
                }
                break;
            case REQ_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    Uri fileUri = photoUris.get(viewId);
                    // The picker returns its own Uri, which is first copied into the cache file so
                    // the service always receives the file Uri. If the copy fails, a toast is
                    // shown and the upload is skipped.
                    Uri uri = data.getData();
                    try {
                        ImageUtils.copyBitmapFile(this, uri, fileUri.getPath());
                    } catch (IOException e) {
                        Toast.makeText(this, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        break;
                    }
                    UploadImageService.startService(ResumeActivity.this, fileUri,
                            viewId, QUALITY_NORMAL, WatermarkPosition.NONE);
                }
                break;
            default:
                // Request codes that are not ours go to BaseActivity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gender:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_gender)
                        .setItems(R.array.gender_array, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes both genderArray and genderIcons, so the two
                                // resources must list the genders in the same order.
                                genderFormView.setContentWithCompoundDrawable(genderArray[which], genderIcons[which]);
                            }
                        });
                builder.show();
                break;
            case R.id.birthday:
                DatePickerFragment dialogFragment = new DatePickerFragment();
                // The chosen date comes back through onDialogPositiveClick.
                dialogFragment.show(getFragmentManager(), "datePickerFragment");
                break;
            case R.id.education:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_education)
                        .setItems(R.array.education_key_array, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The field shows the label; submitForm turns it back into the
                                // server value through eduMap.
                                educationFormView.setContent(educationArray[which]);
                            }
                        });
                builder.show();
                break;
        }
    }


    /**
     * If no camera activity resolves, nothing happens and no feedback is given.
     */
    private void takePhoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = AndroidUtils.createCacheFile(this);

            // The Uri is stored before launch because onActivityResult reads the output location
            // only from photoUris.
            photoUris.put(viewId, Uri.fromFile(photoFile));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);

        }
    }

    private void pickPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        ComponentName componentName = photoPickerIntent.resolveActivity(getPackageManager());

        if (componentName != null) {
            // The empty cache file becomes the copy destination in onActivityResult.
            File photoFile = AndroidUtils.createCacheFile(this);
            photoUris.put(viewId, Uri.fromFile(photoFile));
            startActivityForResult(photoPickerIntent, REQ_PICK_PHOTO);
        }
    }

    /**
     * Builds the /api/user/update params from the current field contents. A field that still shows
     * its required hint counts as unset and sends an empty value.
     */
    private void submitForm() {
        Bundle bundle = new Bundle();
        bundle.putString("arg_api_name", "/api/user/update");
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("user_id", PrefUtils.getUserId(this));
        paramsMap.put("latitude", (mLocation == null ? "" : String.valueOf(mLocation.getLatitude())));
        paramsMap.put("longitude", (mLocation == null ? "" : String.valueOf(mLocation.getLongitude())));
        paramsMap.put("accept_rec", (switchFormView.isChecked() ? "1" : "0"));
        // The tag is set after a successful upload or by the loader, and it is cleared by
        // deleteImage.
        paramsMap.put("photo", takePhoto.getTag() == null ? "" : (String) takePhoto.getTag());
        paramsMap.put("fullname", nameFormView.getContent());
        // An unset field sends an empty value, and anything other than this exact literal sends "1".
        // The loader writes the same literal for "0", so the first gender_array entry must be
        // spelled identically.
        paramsMap.put("gender", genderFormView.getContent().equals(getString(R.string.form_hint_gender_required)) ? ""
                : genderFormView.getContent().equals("男") ? "0" : "1");
        paramsMap.put("birthday", birthdayFormView.getContent().equals(getString(R.string.form_hint_birthday_required)) ? "" : birthdayFormView.getContent());
        paramsMap.put("height", heightFormView.getContent());
        paramsMap.put("salary", paymentFormView.getContent());
        // eduMap turns the shown label into its server value, so the label at index 2 sends the
        // value at index 2.
        paramsMap.put("degree", educationFormView.getContent().equals(getString(R.string.form_hint_education_required)) ? "" : eduMap.get(educationFormView.getContent()));
        paramsMap.put("work_opinion", positionFormView.getContent());

        bundle.putString("arg_params", new Gson().toJson(paramsMap));
        SyncHelper.requestManualSync(this, bundle);
        dialog = new ProgressDialog(this);
        dialog.setMessage("保存中");
        dialog.show();
    }

    /**
     * event.id is the viewId given to UploadImageService. On success, the preview URL sized to the
     * image view is shown, and the plain display URL becomes the tag that submitForm sends. On
     * failure, the view is reset.
     */
    public void onEventMainThread(UploadEvent event) {
        UploadSavedInstanceState state = new UploadSavedInstanceState();
        if (event.status == UploadStatus.SUCCESS) {
            ProgressView progressView = (ProgressView) findViewById(event.id);
            progressView.updateProgress(100, UploadStatus.SUCCESS);

            String previewUrl = CloudManager.makePreviewUrl(CloudManager.generateRemoteUri(event.key), progressView.getImageView());
            String displayUrl = CloudManager.generateRemoteUri(event.key);
            LogUtils.LOGD(TAG, previewUrl);
            imageLoader.loadImage(previewUrl, progressView.getImageView());
            progressView.setTag(displayUrl);
            state.viewId = event.id;
            state.status = UploadStatus.SUCCESS;
            state.progress = 100;
            state.previewUrl = previewUrl;
            state.displayUrl = displayUrl;

            Toast.makeText(getApplicationContext(), getString(R.string.toast_upload_success), Toast.LENGTH_SHORT).show();
        } else {
            ProgressView progressView = (ProgressView) findViewById(event.id);
            progressView.resetView();
            state.viewId = event.id;
            state.status = UploadStatus.FAILED;
            state.progress = 0;
            state.previewUrl = "";
            state.displayUrl = "";

            Toast.makeText(getApplicationContext(), getString(R.string.toast_upload_failed), Toast.LENGTH_SHORT).show();
        }
        // Replaces any UPLOADING entry for this view with the final result.
        stateArray.put(event.id, state);

        // The local cache file is deleted whatever the upload outcome, so a retry needs a new
        // photo.
        boolean result = AndroidUtils.deleteFile(event.uri.getPath());
        LogUtils.LOGD(TAG, "Delete file: " + event.uri.getPath() + (result ? " success!" : " failed!"));

    }

    /**
     * Each progress tick overwrites the view's state as UPLOADING with empty URLs; after
     * recreation such entries are not redrawn.
     */
    public void onEventMainThread(UpdateProgressEvent event) {
        ProgressView progressView = (ProgressView) findViewById(event.id);
        progressView.updateProgress(event.progress, UploadStatus.UPLOADING);
        UploadSavedInstanceState state = new UploadSavedInstanceState();
        state.viewId = event.id;
        state.status = UploadStatus.UPLOADING;
        state.progress = event.progress;
        state.previewUrl = "";
        state.displayUrl = "";
        stateArray.put(event.id, state);
    }

    public void onEventMainThread(JsonObject jsonObject) {

        // The sticky event is removed so that greenrobot EventBus does not deliver it again when a
        // subscriber registers later.
        EventBus.getDefault().removeStickyEvent(jsonObject);
        // The dialog is closed for any response, including the /api/user/get reply that never
        // opened it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Only a successful /api/user/update that carries a user leaves the screen. A successful
        // /api/user/get does nothing further here, and any non-success shows errorMsg.
        if (jsonObject.get("status").getAsString().equals("success")) {
            if (jsonObject.get("arg_api_name").getAsString().equals("/api/user/update")) {
                if (jsonObject.get("user") != null) {
                    LogUtils.LOGD(TAG, "User is: " + jsonObject.get("user"));
                    Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, PostersActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            Toast.makeText(this, jsonObject.get("errorMsg").getAsString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ResumeActivity.this, PostersActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDialogPositiveClick(String birthday) {
        birthdayFormView.setContent(birthday);
    }

    /**
     * Connects the ProgressView actions to this activity's photo flow and to stateArray.
     */
    class Callback implements ProgressView.Callback {
        @Override
        public void shot(View view) {
            // viewId is recorded before the dialog opens so that the later camera or picker result
            // goes to this view.
            viewId = view.getId();
            AlertDialog.Builder builder = new AlertDialog.Builder(ResumeActivity.this);
            builder.setTitle(R.string.upload_image)
                    .setItems(R.array.media_array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Index 0 opens the camera and index 1 the gallery, following the
                                // order of media_array; any other index does nothing.
                                case 0:
                                    takePhoto();
                                    break;
                                case 1:
                                    pickPhoto();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.show();
        }

        @Override
        public void viewImage(String url) {
            // A null URL does nothing; otherwise the one image opens as a one-element array.
            if (url != null) {
                Intent intent = new Intent(ResumeActivity.this, ViewPagerActivity.class);
                intent.putExtra("posters", new String[]{url});
                startActivity(intent);
            }
        }

        @Override
        public void deleteImage(View view) {

            // Clearing the tag makes submitForm send an empty photo, and removing the state entry
            // keeps the image from being restored.
            view.setTag(null);
            ((ProgressView) view).getImageView().setImageResource(R.drawable.ic_take_photo_2);
            stateArray.delete(view.getId());
        }
    }

    /**
     * Fills the form from the stored user row.
     */
    class FormLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String uid = args.getString("user_id");
            // The user id picks the row through PosterContract.Users, and the columns are read by
            // the UserQuery indexes.
            return new CursorLoader(ResumeActivity.this, PosterContract.Users.buildUserUri(uid), UserQuery.PROJECTION, null, null, null);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first row is used; a null or empty cursor leaves the form untouched.
            if (data != null && data.moveToFirst()) {

                String acceptRec = data.getString(UserQuery.USER_ACCEPT_REC);
                String photo = data.getString(UserQuery.USER_PHOTO);
                String fullname = data.getString(UserQuery.USER_FULLNAME);
                String gender = data.getString(UserQuery.USER_GENDER);
                String birthday = data.getString(UserQuery.USER_BIRTHDAY);
                String height = data.getString(UserQuery.USER_HEIGHT);
                // Salary is read as an int, and 0 counts as unset, so a stored 0 leaves the field
                // blank.
                int salary = data.getInt(UserQuery.USER_SALARY);
                String degree = data.getString(UserQuery.USER_DEGREE);
                String workOpinion = data.getString(UserQuery.USER_WORK_OPINION);

                // Only the exact string "1" checks the switch; null or any other value unchecks
                // it.
                switchFormView.setChecked("1".equals(acceptRec));
                if (photo != null && !photo.trim().isEmpty()) {
                    takePhoto.updateProgress(100, UploadStatus.SUCCESS);
                    takePhoto.setTag(photo);
                    // The preview loads with a resize suffix, while the tag keeps the plain URL
                    // for submitForm.
                    imageLoader.loadImage(photo + "?imageView/1/w/300/h/300", takePhoto.getImageView());
                }
                if (fullname != null && !fullname.trim().isEmpty()) {
                    nameFormView.setContent(fullname);
                }
                if (gender != null && !gender.trim().isEmpty()) {
                    // A gender of "0" shows the first literal and icon; any other non-empty value
                    // shows the second.
                    genderFormView.setContentWithCompoundDrawable(gender.equals("0") ? "男" : "女", gender.equals("0") ? genderIcons[0] : genderIcons[1]);
                }
                if (birthday != null && !birthday.trim().isEmpty()) {
                    birthdayFormView.setContent(birthday);
                }
                if (height != null && !height.trim().isEmpty()) {
                    heightFormView.setContent(height);
                }
                if (salary != 0) {
                    paymentFormView.setContent(String.valueOf(salary));
                }
                if (degree != null && !degree.trim().isEmpty()) {
                    // The stored server value is turned back into its label; a value not in the
                    // map passes null to setContent.
                    educationFormView.setContent(reversedEduMap.get(degree));
                }
                if (workOpinion != null && !workOpinion.trim().isEmpty()) {
                    positionFormView.setContent(workOpinion);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
