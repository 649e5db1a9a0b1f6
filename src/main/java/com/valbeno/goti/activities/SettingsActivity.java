/*
 * Edits the rider's profile. It pre-fills name and phone from SharedPref, lets the user pick a
 * photo, compresses and uploads it to Firebase Storage, and on confirm saves the fields locally
 * and pushes them to "riders/<uid>" in the Realtime Database. The photo flow runs takePhoto, then
 * onActivityResult, then uploadImage, whose completion sets userPhoto to the download URL.
 * saveData and updateUser read that field later, so the upload must finish before Confirm for the
 * new URL to be sent. After a successful database write, the activity opens MainActivity and
 * closes itself.
 */
package com.valbeno.goti.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.goti.R;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.valbeno.goti.database.SharedPref;
import com.valbeno.goti.model.UserData;
import com.valbeno.goti.utils.Util;
import com.valbeno.goti.utils.WaitingDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import in.mayanknagwanshi.imagepicker.ImageSelectActivity;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognise the image picker's result.
     */
    public static final int IMAGE_FILE_REQUEST_CODE = 1010;

    private SharedPref sharedPref;
    private WaitingDialog waitingDialog;

    private CircleImageView imageRider;
    private EditText editName;
    private EditText editPhone;
    /**
     * The last picked original image file, used for compression and for the preview.
     */
    private File file;
    /**
     * URI of the compressed copy; it is set only when compression succeeds and is both uploaded
     * and saved as the local photo.
     */
    private Uri finalPath;
    /**
     * Root reference of the default Storage bucket; upload paths are built under it.
     */
    private StorageReference storageReference;

    /**
     * Current profile values. userPhoto holds the remote download URL and is replaced after each
     * successful upload.
     */
    private String userName, userPhone, userPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setSupportActionBar(findViewById(R.id.toolbar));

        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        waitingDialog = new WaitingDialog(this);
        sharedPref = SharedPref.getInstance(this);
        storageReference = FirebaseStorage.getInstance().getReference();
        imageRider = findViewById(R.id.image_rider);

        imageRider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        editName = findViewById(R.id.edit_user_name);
        editPhone = findViewById(R.id.edit_user_phone);

        userName = sharedPref.getData("userName");
        userPhone = sharedPref.getData("userPhone");
        // The remote URL is shown here, while MainActivity shows the local "userPhotoLocal" file.
        userPhoto = sharedPref.getData("userPhoto");

        if(userPhoto!=null)
        Glide.with(this).load(userPhoto).into(imageRider);

        editName.setText(userName);
        editPhone.setText(userPhone);

        Button button = findViewById(R.id.button_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed in updateUser's completion callback, on success or on
                // error.
                waitingDialog.show("Please wait");
                saveData();
            }
        });

    }

    /**
     * Empty fields are not written to SharedPref, so a blank entry keeps the old local value, but
     * updateUser still sends the fields to the database as typed.
     */
    private void saveData()
    {
        userName = editName.getText().toString();
        userPhone = editPhone.getText().toString();
        if(!userName.equals(""))
            sharedPref.saveData("userName", userName);
        if(!userPhone.equals(""))
            sharedPref.saveData("userPhone", userPhone);
        // finalPath is saved as the local photo regardless of whether its upload has finished.
        if(finalPath!=null)
            sharedPref.saveData("userPhotoLocal", String.valueOf(finalPath));
        if(userPhoto!=null)
            sharedPref.saveData("userPhoto", userPhoto);

        updateUser();
    }

    /**
     * updateChildren replaces only the keys in UserData.toHashMap and leaves other children of the
     * rider node as they are.
     */
    private void updateUser()
    {
        UserData data = new UserData(userName, userPhone, userPhoto);
        DBHelper.getReference("riders/" + DBConstants.getUID()).updateChildren(data.toHashMap(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                waitingDialog.dismiss();
                if (error != null) {
                    Toast.makeText(SettingsActivity.this, "Failed " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Starts a fresh MainActivity so it re-reads the saved name and photo, then
                // finishes this screen.
                startActivity(new Intent(SettingsActivity.this, MainActivity.class));
                finish();
            }
        });

    }

    /**
     * Tells the picker to skip its own compression and to offer both camera and gallery; the
     * result path comes back in "result_file_path".
     */
    private void takePhoto() {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        intent.putExtra("flag_compress", false);
        intent.putExtra("flag_camera", true);
        intent.putExtra("flag_gallery", true);
        startActivityForResult(intent, IMAGE_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMAGE_FILE_REQUEST_CODE && resultCode == RESULT_OK) {

            // data is read only after the request code and RESULT_OK both match.
            String filePath = data.getStringExtra("result_file_path");
            if (filePath != null) {
                try {
                    file = new File(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (file.exists()) {
                try {
                    // Compresses to at most 100x100 pixels at JPEG quality 30. On IOException,
                    // finalPath keeps whatever it held before.
                    File newFile = new Compressor(this)
                            .setMaxHeight(100)
                            .setMaxWidth(100)
                            .setQuality(30)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .compressToFile(file);
                    finalPath = Uri.fromFile(newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The preview decodes the original file, not the compressed one, and rotates it by
                // the angle Util.getImageOrientation returns.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                Matrix matrix = new Matrix();
                int orientation = Util.getImageOrientation(filePath);
                matrix.postRotate(orientation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageRider.setImageBitmap(rotatedBitmap);
                // The upload starts right after picking, before Confirm is pressed.
                uploadImage();
            }
        }
    }

    /**
     * Uploads the compressed image to "images/<userPhone>.jpg", so a new photo replaces the
     * previous one stored for the same phone value. Does nothing when no compressed file exists.
     */
    private void uploadImage()
    {
        if(finalPath!=null)
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Uploading...");
            progressDialog.show();
            final StorageReference ref = storageReference.child("images/"+userPhone+".jpg");

            UploadTask uploadTask = ref.putFile(finalPath);

            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(@NonNull UploadTask.TaskSnapshot snap) {
                    // Percentage of bytes sent, truncated to an int. For example, 512 of 2048
                    // bytes gives 25.0, shown as "Uploaded 25%".
                    double progress = (100.0 * snap.getBytesTransferred()) / snap.getTotalByteCount();
                    progressDialog.setMessage("Uploaded " + (int)progress + "%");
                }
            });

            // Chains the download-URL request onto the upload. Rethrowing the upload's exception
            // makes the chained task fail too, which triggers the failure listener.
            Task<Uri> uriTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (task.isSuccessful())
                        return ref.getDownloadUrl();
                    else
                        throw task.getException();
                }
            });

            uriTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    // A failed task is reported by the failure listener below
                    if (task.isSuccessful()) {
                        // userPhoto receives the download URL here; saveData then stores it and
                        // updateUser sends it.
                        userPhoto = task.getResult().toString();
                    }
                    progressDialog.dismiss();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(SettingsActivity.this, "Failed "+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if(item.getItemId()==android.R.id.home)
            super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
