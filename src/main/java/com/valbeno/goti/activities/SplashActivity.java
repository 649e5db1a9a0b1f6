/*
 * Launch screen that plays a fade-in on the logo and, after 1500 ms, routes the user. No Firebase
 * user goes to LoginActivity with "status" true; a signed-in user with no saved "userPhoto" goes
 * to LoginActivity with "status" false; anyone else goes to MainActivity. Both values are read
 * once in onCreate, before the delay starts.
 */
package com.valbeno.goti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.goti.R;
import com.valbeno.goti.database.SharedPref;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SplashActivity extends AppCompatActivity {

    private FirebaseUser currentUser;
    private String photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        System.out.println("Splash");
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        photo = SharedPref.getInstance(this).getData("userPhoto");

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        ImageView imageView = findViewById(R.id.image_amin);
        imageView.startAnimation(anim);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(currentUser==null)
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class)
                    .putExtra("status", true));
                else
                {
                    if(photo==null)
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class)
                            .putExtra("status", false));
                    else
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                // Finishing removes the splash from the back stack, so back from the next screen
                // does not return here.
                finish();
            }

        }, 1500);
    }
}
