/*
 * Drives the home screen against the test database. It covers the profile display, rating the last
 * reached ride, coupon rules, the internet check before searching, and the history and privacy
 * screens. Each test signs in and saves three rides, two of them this user's and one someone
 * else's, plus coupon ONE for ride counts 0 to 1. It then builds MainActivity and idles so the
 * screen's database reads complete. Helpers click through the coupon dialog and read the newest
 * snackbar text.
 */
package com.valbeno.goti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valbeno.goti.activities.HistoryActivity;
import com.valbeno.goti.activities.MainActivity;
import com.valbeno.goti.activities.PrivacyPolicyActivity;
import com.valbeno.goti.activities.RideActivity;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.valbeno.goti.database.SharedPref;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private SharedPref prefs;

    @Before
    public void signIn() {
        // Sign-in comes before getUID below so the seeded rides carry this user's id.
        FirebaseAuth.getInstance().signInAnonymously();
        prefs = SharedPref.getInstance(RuntimeEnvironment.getApplication());
        //One finished ride and one cancelled: one ride counts for coupons
        DBHelper.getReference("rides/a").setValue(Map.of("uid", DBConstants.getUID(), "status", "Rated",
                "pickup", "Banani", "destination", "Motijheel", "fare", 45));
        // This user's ride, but Cancelled: it still appears in history, which expects two rows.
        DBHelper.getReference("rides/b").setValue(Map.of("uid", DBConstants.getUID(), "status", "Cancelled"));
        // Another user's Reached ride: the rating test checks it stays Reached, and history must
        // not list it.
        DBHelper.getReference("rides/c").setValue(Map.of("uid", "someone else", "status", "Reached"));
        // Range 0 to 1 admits this user's single counted ride, and the validity date lies far
        // ahead.
        coupon("ONE", 0, 1, "31-12-2099");
    }

    /**
     * push gives each coupon its own generated key, so several coupons sit side by side under
     * coupon/.
     */
    private static void coupon(String name, int rangeMin, int rangeMax, String validity) {
        DBHelper.getReference("coupon/").push().setValue(Map.of("couponName", name, "discount", 50, "upTo", 20,
                "rangeMin", rangeMin, "rangeMax", rangeMax, "validity", validity));
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String applyCoupon(MainActivity activity, String code) {
        activity.findViewById(R.id.button_apply_coupon).performClick();
        // Clicking apply opens an AlertDialog; the code is typed into its edit_coupon field and
        // the enter button submits it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_coupon)).setText(code);
        dialog.findViewById(R.id.button_enter).performClick();
        idle();
        return snackbar(activity);
    }

    private static String snackbar(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The snackbar is expected as the content view's last child, so that child holds the
        // newest message.
        ViewGroup bar = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        return ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void showsProfileAndRatesReachedRide() throws Exception {
        prefs.saveData("userName", "Rahim");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs.saveData("userPhotoLocal", photo.getPath());
        // A Reached ride that has a rider name makes the home screen ask for a rating when it
        // starts.
        DBHelper.getReference("rides/d").setValue(Map.of("uid", DBConstants.getUID(), "status", "Reached", "riderName", "Karim"));

        MainActivity activity = start();
        assertEquals("Rahim", ((TextView) activity.findViewById(R.id.text_user_name)).getText().toString());
        ImageView image = activity.findViewById(R.id.image_profile);
        Drawable.ConstantState placeholder = activity.getDrawable(R.drawable.ic_profile).getConstantState();
        // The photo loads off the main thread, so the test waits until the image is no longer the
        // ic_profile placeholder.
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getConstantState() != placeholder);
        assertNotSame(placeholder, image.getDrawable().getConstantState());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How was your last ride with Karim?", ((TextView) dialog.findViewById(R.id.text_view)).getText().toString());
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        dialog.findViewById(R.id.button_rate).performClick();
        assertEquals("Rated", read("rides/d/status").getValue());
        assertEquals(4.0, read("rides/d/riderRating").getValue(Double.class), 0);
        // Rating changes only this user's ride; the other user's Reached ride keeps its status.
        assertEquals("Reached", read("rides/c/status").getValue());
    }

    @Test
    public void couponInRangeAndDateIsSaved() {
        // ONE applies here because the one counted ride lies inside 0 to 1 and the validity date
        // is still ahead.
        assertEquals("Coupon added", applyCoupon(start(), "ONE"));
        // "true" stored under the coupon's own name marks it as unused; RideActivityTest sees it
        // change to "false" once a fare uses it.
        assertEquals("true", prefs.getData("ONE"));
        assertEquals("ONE", prefs.getData("coupon"));
        assertEquals("31-12-2099", prefs.getData("validity"));
        assertEquals(50.0, Double.parseDouble(prefs.getData("discount")), 0);
        assertEquals("20", prefs.getData("upto"));
    }

    @Test
    public void couponRulesRefuseUnknownOutOfRangeAndExpired() {
        // LOYAL needs at least two counted rides and NEW allows none, so both reject this user's
        // single ride. OLD is in range but already expired.
        coupon("LOYAL", 2, 5, "31-12-2099");
        coupon("NEW", 0, 0, "31-12-2099");
        coupon("OLD", 0, 5, "01-01-2020");
        MainActivity activity = start();
        assertEquals("No coupon found", applyCoupon(activity, "NOPE"));
        // An empty code is looked up like any other and finds nothing.
        assertEquals("No coupon found", applyCoupon(activity, ""));
        assertEquals("Coupon is not available for you", applyCoupon(activity, "LOYAL"));
        assertEquals("Coupon is not available for you", applyCoupon(activity, "NEW"));
        assertEquals("Coupon is not valid", applyCoupon(activity, "OLD"));
        // No refused attempt leaves a saved coupon behind.
        assertEquals(null, prefs.getData("coupon"));
    }

    @Test
    public void searchRideNeedsInternet() {
        MainActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes notConnected true, so searching shows the
        // internet_alert snackbar instead of opening RideActivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button_search_ride).performClick();
        idle();
        assertEquals(activity.getString(R.string.internet_alert), snackbar(activity));

        // Restoring the saved network lets the same click start RideActivity.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.button_search_ride).performClick();
        assertEquals(RideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyListsOnlyOwnRides() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_ride_history).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        ListView list = history.findViewById(R.id.list_rides);
        // Two rows: this user's Rated and Cancelled rides, while the uid query filters out the
        // other user's ride.
        assertEquals(2, list.getAdapter().getCount());
        // Rides with equal uid come back in key order, so ride a comes first.
        assertEquals("Banani → Motijheel\n45 taka, Rated", list.getAdapter().getItem(0));
    }

    @Test
    public void privacyPolicyShowsItsText() {
        MainActivity activity = start();
        activity.findViewById(R.id.privacy_policy).performClick();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Expects the layout's root to be a container whose first child is the policy text view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("location"));
    }
}
