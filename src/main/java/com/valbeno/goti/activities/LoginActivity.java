/*
 * Signs the user in anonymously and hands over to the settings screen. An intent whose status
 * extra is false skips the login layout and goes straight to settings. With no extra the value
 * defaults to true and the sign-in button is shown. After a successful sign-in the user's rating
 * starts at 5.0, then settings opens and this screen finishes.
 */
package com.valbeno.goti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.goti.R;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Signed in already: only the profile is missing
        if (!getIntent().getBooleanExtra("status", true)) {
            openSettings();
            return;
        }
        setContentView(R.layout.activity_login);

        findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener(LoginActivity.this, new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // This runs only after sign-in succeeds, so getUID is no longer null and
                        // the path names this user.
                        DBHelper.getReference("users/" + DBConstants.getUID() + "/userRating").setValue(5.0);
                        openSettings();
                    }
                });
            }
        });
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }
}
