/*
 * Tests the resume form: filling it from the user the server holds, picking values and a gallery
 * photo, keeping state across recreation, saving, and showing a reply's error. `openAs` adds a
 * JsonObject user to `server.users` and waits until the Users provider has that row, so the form
 * is loaded before a test acts on it. Because the test keeps that same JsonObject, saved fields
 * are read straight off it afterwards.
 */
package com.calvovex.poster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.poster.R;
import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.util.PrefUtils;
import com.calvovex.poster.widget.UploadStatus;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ResumeActivityTest extends StandIn {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Adds the user, with only its id, to the stand-in and opens the form once it has loaded. */
    private ActivityController<ResumeActivity> openAs(JsonObject user, String id) throws Exception {
        user.addProperty("user_id", id);
        server.users.add(user);
        PrefUtils.setUserId(context, id);
        ActivityController<ResumeActivity> controller = Robolectric.buildActivity(ResumeActivity.class).setup();
        // A row count of 1 for this user id in the Users provider marks the load as done.
        StandIn.runUntil(() -> context.getContentResolver().query(PosterContract.Users.buildUserUri(id),
                null, null, null, null).getCount() == 1);
        return controller;
    }

    @Test
    public void theFormFillsFromTheUserTheStandInHolds() throws Exception {
        PrefUtils.setUserId(context, "u1");
        final ResumeActivity activity = Robolectric.buildActivity(ResumeActivity.class).setup().get();
        // Waits for the name field, then checks the rest of u1's fields and the switch.
        StandIn.runUntil(() -> "张三".equals(text(activity, R.id.name)));
        assertEquals("男", text(activity, R.id.gender));
        assertEquals("1990-01-02", text(activity, R.id.birthday));
        assertEquals("本科", text(activity, R.id.education));
        assertEquals("5000", text(activity, R.id.payment));
        assertTrue(activity.switchFormView.isChecked());
    }

    @Test
    public void pickersAndAGalleryUploadAreSavedToTheStandIn() throws Exception {
        JsonObject user = new JsonObject();
        ActivityController<ResumeActivity> controller = openAs(user, "u2");
        final ResumeActivity activity = controller.get();

        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        activity.findViewById(R.id.take_photo).performClick();
        // Item 1 of the source dialog starts the gallery pick, and the result's data uri is a
        // 640x480 image file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(StandIn.image("gallery.jpg", 640, 480))));
        StandIn.runUntil(() -> activity.findViewById(R.id.take_photo).getTag() != null);
        String url = (String) activity.findViewById(R.id.take_photo).getTag();
        // The tag is a url whose last path segment is the key of the file the server stored.
        assertTrue(server.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
        // The photo slot's state in stateArray records SUCCESS.
        assertEquals(UploadStatus.SUCCESS, activity.stateArray.get(R.id.take_photo).status);

        controller.recreate();
        final ResumeActivity recreated = controller.get();
        // After recreation the slot state and the view tag both hold the same url.
        assertEquals(url, recreated.stateArray.get(R.id.take_photo).displayUrl);
        assertEquals(url, recreated.findViewById(R.id.take_photo).getTag());

        recreated.findViewById(R.id.gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        recreated.findViewById(R.id.education).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        recreated.findViewById(R.id.birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) recreated.getFragmentManager()
                .findFragmentByTag("datePickerFragment")).getDialog();
        // DatePicker months start at 0, so (1995, 4, 6) is shown as 1995-05-06.
        date.updateDate(1995, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("女", text(recreated, R.id.gender));
        assertEquals("大专", text(recreated, R.id.education));
        assertEquals("1995-05-06", text(recreated, R.id.birthday));
        ((EditText) recreated.findViewById(R.id.name)).setText("李四");

        // Clicking R.id.text saves the form; the success toast marks the end of the save.
        recreated.findViewById(R.id.text).performClick();
        StandIn.runUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("李四", user.get("fullname").getAsString());
        // Gender item 1 is saved as "1", and education item 2 as "college".
        assertEquals("1", user.get("gender").getAsString());
        assertEquals("college", user.get("degree").getAsString());
        assertEquals("1995-05-06", user.get("birthday").getAsString());
        assertEquals(url, user.get("photo").getAsString());
        // A field never filled is saved as an empty string.
        assertEquals("", user.get("height").getAsString());
        // After saving, the activity starts PostersActivity.
        assertEquals(PostersActivity.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnsetGenderIsSavedEmpty() throws Exception {
        JsonObject user = new JsonObject();
        ResumeActivity activity = openAs(user, "u3").get();
        activity.findViewById(R.id.text).performClick();
        StandIn.runUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // A gender never picked is saved as an empty string.
        assertEquals("", user.get("gender").getAsString());
    }

    @Test
    public void aFailedReplyShowsItsErrorMessage() throws Exception {
        // No user with this id exists on the server, so the form must show the reply's error
        // message as a toast.
        PrefUtils.setUserId(context, "nobody");
        Robolectric.buildActivity(ResumeActivity.class).setup();
        StandIn.runUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
