/*
 * Shows the privacy policy screen; all of its text comes from the activity_privacy_policy layout,
 * with no code behind it.
 */
package com.valbeno.goti.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.goti.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
