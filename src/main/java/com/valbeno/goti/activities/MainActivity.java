/*
 * Home screen for a signed-in user. It shows the saved name and local profile photo, opens the
 * ride, history, settings and privacy screens, and handles coupon entry and ride rating against
 * the Firebase Realtime Database. Both database flows are single-shot queries on "rides/" filtered
 * by the current UID. Coupon checking nests that query inside a coupon lookup, while
 * getPendingRating runs once from onCreate. The shared WaitingDialog is shown before slow work and
 * closed by showSnackBar or onStop, so every path that ends in a snackbar also clears the spinner.
 */
package com.valbeno.goti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.goti.R;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.valbeno.goti.database.SharedPref;
import com.valbeno.goti.model.CouponData;
import com.valbeno.goti.model.RideData;
import com.valbeno.goti.utils.Util;
import com.valbeno.goti.utils.WaitingDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences store that supplies the user's name and photo and receives the details of an
     * accepted coupon.
     */
    private SharedPref sharedPref;
    /**
     * Progress dialog shared by the ride search and the coupon check; it is hidden by showSnackBar
     * and by onStop.
     */
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPref = SharedPref.getInstance(this);
        waitingDialog = new WaitingDialog(this);

        TextView textUserName = findViewById(R.id.text_user_name);
        CircleImageView imageProfile = findViewById(R.id.image_profile);
        Button buttonSearchRide = findViewById(R.id.button_search_ride);
        Button buttonApplyCoupon = findViewById(R.id.button_apply_coupon);
        Button buttonHistory = findViewById(R.id.button_ride_history);
        Button buttonSettings = findViewById(R.id.button_settings);
        TextView privacyPolicy = findViewById(R.id.privacy_policy);

        buttonSearchRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first so the ride screen never opens while offline; the
                // user gets a snackbar instead.
                if(Util.notConnected(MainActivity.this))
                {
                    showSnackBar(getString(R.string.internet_alert));
                }
                else
                {
                    // The dialog stays up while RideActivity starts. finishAffinity then removes
                    // this screen and any below it from the task, so back from the ride screen
                    // does not return here; onStop dismisses the dialog.
                    waitingDialog.show(getString(R.string.please_wait));
                    startActivity(new Intent(MainActivity.this, RideActivity.class));
                    finishAffinity();
                }

            }
        });

        buttonApplyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                // Inflated with a null parent because AlertDialog supplies its own container once
                // setView is called.
                View couponView = LayoutInflater.from(MainActivity.this).inflate(R.layout.coupon_layout, null);
                alertDialog.setView(couponView);
                EditText editCoupon = couponView.findViewById(R.id.edit_coupon);
                Button buttonEnter = couponView.findViewById(R.id.button_enter);

                final AlertDialog dialog = alertDialog.create();

                buttonEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String couponCode = editCoupon.getText().toString();
                        // The check is asynchronous, so the entry dialog closes at once and the
                        // outcome arrives later as a snackbar on the main layout.
                        checkCouponValidity(couponCode);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        buttonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
            }
        });

        // Values come from SharedPref as written by SettingsActivity. The photo is the local
        // compressed file URI, not the uploaded download URL, and loading is skipped when none was
        // saved.
        textUserName.setText(sharedPref.getData("userName"));
        String photo = sharedPref.getData("userPhotoLocal");
        if(photo!=null)
            Glide.with(this).load(photo).into(imageProfile);
        // Looks up finished but unrated rides each time the screen is created.
        getPendingRating();
    }

    /**
     * Accepts a coupon only when it exists, the user's count of non-cancelled rides lies within
     * its inclusive range, and its validity date is after today. Example: a coupon with rangeMin 1
     * and rangeMax 3, and a user with four rides of which one is "Cancelled", gives totalRides 3,
     * which passes 3 >= 1 and 3 <= 3.
     */
    private void checkCouponValidity(String couponName)
    {
        waitingDialog.show(getString(R.string.please_wait));
        // The query matches child "couponName/" exactly against the typed code, so case and
        // spacing must match the stored name; an empty code is sent as is.
        DBHelper.getReference("coupon/").orderByChild("couponName/").equalTo(couponName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // An empty result only shows the message; the loop below then runs zero
                        // times.
                        if(!snapshot.hasChildren())
                            showSnackBar("No coupon found");
                        // Each matching coupon record starts its own rides query, so duplicate
                        // coupon names give one check and one snackbar per record.
                        for(DataSnapshot data:snapshot.getChildren())
                        {
                            final CouponData couponData = data.getValue(CouponData.class);
                            if(couponData!=null)
                            {
                                // The ride count is read fresh from the server on every check, not
                                // cached.
                                DBHelper.getReference("rides/").orderByChild("uid/")
                                        .equalTo(DBConstants.getUID())
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot ridesSnapshot) {
                                                long totalRides = 0;
                                                // Every ride whose status is anything other than
                                                // "Cancelled" counts, including in-progress and
                                                // rated ones.
                                                for (DataSnapshot ride : ridesSnapshot.getChildren()) {
                                                    Object status = ride.child("status").getValue();
                                                    if (!status.equals("Cancelled"))
                                                        totalRides++;
                                                }

                                                System.out.println("Total rides: " + totalRides);
                                                int minRange = couponData.getRangeMin();
                                                System.out.println("Minimum range: " + minRange);
                                                int maxRange = couponData.getRangeMax();
                                                System.out.println("Maximum range: " + maxRange);

                                                // Both bounds are inclusive.
                                                if (totalRides >= couponData.getRangeMin() && totalRides <= couponData.getRangeMax()) {
                                                    // Both dates come from Util.getToday, the first
                                                    // built from the coupon's validity string, so the
                                                    // comparison uses whatever granularity that helper
                                                    // produces.
                                                    Date time = Util.getToday(couponData.getValidity());
                                                    System.out.println("Coupon validity: " + time.toString());
                                                    Date date = Util.getToday();
                                                    System.out.println("Today: " + date);
                                                    if (time.after(date)) {
                                                        // Stores the coupon name itself as a key mapped to
                                                        // "true", then the active coupon's name, validity,
                                                        // discount and upto as strings. A later accepted
                                                        // coupon overwrites these shared keys.
                                                        sharedPref.saveData(couponData.getCouponName(), "true");
                                                        sharedPref.saveData("coupon", couponData.getCouponName());
                                                        sharedPref.saveData("validity", couponData.getValidity());
                                                        sharedPref.saveData("discount", String.valueOf(couponData.getDiscount()));
                                                        sharedPref.saveData("upto", String.valueOf(couponData.getUpTo()));
                                                        showSnackBar("Coupon added");
                                                    } else if (time.before(date)) {
                                                        showSnackBar("Coupon is not valid");
                                                    }
                                                } else {
                                                    showSnackBar("Coupon is not available for you");
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {
                                                showSnackBar(error.getMessage());
                                            }
                                        });
                            }
                            else
                            {
                                showSnackBar("No coupon found");
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        showSnackBar(error.getMessage());
                    }
                });

    }

    /**
     * Prompts for a rating for every ride of this user still in status "Reached"; several such
     * rides open several dialogs at once.
     */
    private void getPendingRating()
    {
        DBHelper.getReference("rides/").orderByChild("uid/").equalTo(DBConstants.getUID())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for(DataSnapshot data:snapshot.getChildren())
                        {
                            final RideData rideData = data.getValue(RideData.class);
                            if(rideData!=null)
                            {
                                // Only "Reached" rides qualify. Once rated, the status becomes
                                // "Rated", so the same ride is not offered again.
                                if(rideData.getStatus().equals("Reached"))
                                {
                                    // The ride's push key is kept so the rating is written back to
                                    // the same "rides/" child.
                                    final String rideId = data.getKey();
                                    String riderName = rideData.getRiderName();
                                    showRatingDialog(rideId, riderName);
                                }
                            }
                        }
                    }

                    // Errors produce no message; the user simply gets no rating prompt.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Every snackbar first dismisses the waiting dialog, which is how the coupon flow ends its
     * spinner on each result.
     */
    private void showSnackBar(String message)
    {
        if(waitingDialog!=null)
            waitingDialog.dismiss();
        // Anchored on layout_main from activity_main, so it relies on that layout being set.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_main), message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    /**
     * Builds a dialog naming the rider. On confirm it writes the star value and status "Rated" to
     * rides/<ridePushId> in one updateChildren call.
     */
    private void showRatingDialog(final String ridePushId, String riderName)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.rating_layout, null);
        TextView message = view.findViewById(R.id.text_view);
        message.setText(String.format("How was your last ride with %s?", riderName));
        final RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        alertDialog.setView(view);
        Button buttonRate = view.findViewById(R.id.button_rate);
        final AlertDialog dialog = alertDialog.create();

        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // RatingBar returns a float, which is widened to double before storing.
                 double rating = ratingBar.getRating();
                 Map<String, Object> data = new HashMap<>();
                 data.put("status", "Rated");
                 data.put("riderRating/", rating);
                 // The partial update leaves the ride's other children untouched. Completion is
                 // not observed, and the dialog closes right after the call.
                 DBHelper.getReference("rides/" + ridePushId).updateChildren(data);
                 dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onStop() {
        // Keeps the waiting dialog from outliving the activity, for example after finishAffinity
        // in the ride search path.
        if(waitingDialog.isShown())
            waitingDialog.dismiss();
        super.onStop();
    }

}
