/*
 * Tests sign-in and the profile editor. The first test signs in from LoginActivity and checks the
 * starting rating and the hand-off to settings. The second picks a photo through the image picker
 * library and confirms the profile. It then checks what lands in preferences and the database, and
 * confirms again without a new photo.
 */
package com.valbeno.goti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.valbeno.goti.activities.LoginActivity;
import com.valbeno.goti.activities.MainActivity;
import com.valbeno.goti.activities.SettingsActivity;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.SharedPref;
import com.google.firebase.auth.FirebaseAuth;

import in.mayanknagwanshi.imagepicker.ImageSelectActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    @Test
    public void signInGivesRatingAndOpensSettings() {
        // A status of true makes LoginActivity show its own layout instead of jumping straight to
        // settings.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("status", true)).setup().get();
        login.findViewById(R.id.button_sign_in).performClick();
        idle();
        assertEquals(5.0, read("users/" + DBConstants.getUID() + "/userRating").getValue(Double.class), 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void photoIsCompressedUploadedAndSavedWithProfile() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        SharedPref prefs = SharedPref.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveData("userPhone", "01711000000");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.image_rider).performClick();
        // Tapping the photo starts the picker for a result; its intent is kept so the result can
        // be handed back to SettingsActivity later.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, pick).setup().get();
        File jpeg = new File(settings.getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the picker's own request, in place of a camera or gallery, with a file URI of
        // the 800 by 600 JPEG written above.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        assertTrue(picker.isFinishing());
        // Passes the picker's result back to settings, which compresses and uploads the photo
        // behind a waiting dialog; the wait ends once that dialog is dismissed.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) settings.findViewById(R.id.edit_user_name)).setText("Rahim");
        ((EditText) settings.findViewById(R.id.edit_user_phone)).setText("");
        // The emptied phone field doesn't replace the phone number saved earlier.
        settings.findViewById(R.id.button_confirm).performClick();
        idle();
        assertEquals("Rahim", prefs.getData("userName"));
        assertEquals("01711000000", prefs.getData("userPhone"));
        File uploaded = new File(Uri.parse(prefs.getData("userPhoto")).getPath());
        File compressed = new File(Uri.parse(prefs.getData("userPhotoLocal")).getPath());
        // The kept local copy is non-empty and smaller than the source, and the uploaded file has
        // the same length, so the compressed bytes are what got uploaded.
        assertTrue(compressed.length() > 0 && compressed.length() < jpeg.length());
        assertEquals(compressed.length(), uploaded.length());
        // The photo link is stored under riders and this user's id, not under users.
        assertEquals(prefs.getData("userPhoto"), read("riders/" + DBConstants.getUID() + "/userPhoto").getValue());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        //Editing again without a new photo keeps the uploaded one
        String uploadedUrl = prefs.getData("userPhoto");
        // A second settings screen confirmed with no new photo must not overwrite userPhoto.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.button_confirm).performClick();
        assertEquals(uploadedUrl, prefs.getData("userPhoto"));
    }
}
