/*
 * Exercises the ride screen end to end against a local Maps API server and the test database.
 * Setup starts the server, signs in, and seeds a rating and one nearby rider. It saves an unused
 * coupon ONE with discount 50 and upto 20, and fixes every geocoder answer to one address. It then
 * grants location permission, builds RideActivity, keeps its GoogleMap and feeds a GPS fix at
 * 23.78, 90.40. Helpers search for a destination, confirm the route and wait for the cost and
 * polyline, and request a ride, returning its generated key.
 */
package com.valbeno.goti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valbeno.goti.activities.MainActivity;
import com.valbeno.goti.activities.RideActivity;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.valbeno.goti.database.SharedPref;
import com.valbeno.goti.utils.TaskBack;
import com.valbeno.goti.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mapsapi.MapsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RideActivityTest.FixedGeocoder.class)
public class RideActivityTest extends AppTest {

    //Robolectric's Geocoder answers nothing unless each instance is told; the app makes its own
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * One shared Address serves every lookup. Setup fills in its line, country and
         * coordinates, so pickup and destination text both read Gulshan Avenue, and a destination
         * search lands at 23.87, 90.40.
         */
        static final Address ADDRESS = new Address(Locale.US);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return List.of(ADDRESS);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return List.of(ADDRESS);
        }
    }

    private HttpServer server;
    private RideActivity activity;
    private GoogleMap map;
    private SharedPref prefs;

    @Before
    public void locate() throws Exception {
        // The server is stopped after each test, and one test stops it early to see how the screen
        // copes without answers.
        server = MapsApiServer.start();
        FirebaseAuth.getInstance().signInAnonymously();
        // This rating is copied into each requested ride, as the request test checks with 4.5.
        DBHelper.getReference("users/" + DBConstants.getUID() + "/userRating").setValue(4.5);
        // One nearby rider at 23.781, 90.401; it appears as the map marker that has no title.
        DBHelper.getReference("users/" + DBConstants.getUID() + "/nearbyRiders/r1/l").setValue(Arrays.asList(23.781, 90.401));
        prefs = SharedPref.getInstance(RuntimeEnvironment.getApplication());
        // ONE is saved as applied but unused, with discount 50 capped by upto 20; the first
        // confirmed fare shows exactly that 20 taka discount.
        prefs.saveData("coupon", "ONE");
        prefs.saveData("ONE", "true");
        prefs.saveData("discount", "50.0");
        prefs.saveData("upto", "20");
        FixedGeocoder.ADDRESS.setAddressLine(0, "Gulshan Avenue");
        FixedGeocoder.ADDRESS.setCountryCode("BD");
        FixedGeocoder.ADDRESS.setLatitude(23.87);
        FixedGeocoder.ADDRESS.setLongitude(90.40);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(RideActivity.class).setup().get();
        // After idling, the callback keeps a handle on the screen's map so tests can inspect its
        // markers and polylines.
        idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.78);
        fix.setLongitude(90.40);
        // The simulated fix reaches RideActivity as a LatLng posted by GPSService, and idle lets
        // that post run.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Marker marker(String title) {
        // String.valueOf turns a null title into "null", so marker(null) finds the untitled
        // marker, which here is the nearby rider.
        for (Marker marker : map.markers)
            if (String.valueOf(title).equals(String.valueOf(marker.getTitle())))
                return marker;
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void searchDestination() {
        // Expects the destination fragment's view to be a LinearLayout whose second child is the
        // search field. Firing the search action there leads to a lookup that FixedGeocoder
        // answers with ADDRESS.
        LinearLayout search = (LinearLayout) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_destination).getView();
        ((EditText) search.getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private String confirm() throws InterruptedException {
        searchDestination();
        activity.findViewById(R.id.button_confirm_location).performClick();
        // Distance and route come from background downloads, so the test waits for both the cost
        // text and a drawn polyline.
        waitFor(() -> !text(R.id.text_cost).isEmpty() && !map.polylines.isEmpty());
        return text(R.id.text_cost);
    }

    private String request() {
        activity.findViewById(R.id.button_request).performClick();
        idle();
        // Takes the first child of rides as the new ride, which works because the database is
        // reset before each test and nothing else writes rides.
        return read("rides").getChildren().iterator().next().getKey();
    }

    @Test
    public void locatesUserRidersAndDestination() {
        // The fix is stored under this user's node as text under g and as coordinates under l.
        assertEquals("wh0r315289", read("users/" + DBConstants.getUID() + "/g").getValue());
        assertEquals(23.78, read("users/" + DBConstants.getUID() + "/l/0").getValue(Double.class), 0);
        assertEquals(90.401, marker(null).getPosition().longitude, 0);
        assertEquals(23.78, marker("Pickup").getPosition().latitude, 0);
        assertEquals("Gulshan Avenue", text(R.id.edit_pickup));

        searchDestination();
        assertEquals(23.87, marker("Destination").getPosition().latitude, 0);
        assertEquals("Gulshan Avenue", text(R.id.edit_destination));
        // Moving the camera after a destination is chosen moves the Destination marker to the new
        // centre, so the camera acts as the picker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(23.80, 90.41), 17));
        idle();
        assertEquals(23.80, marker("Destination").getPosition().latitude, 0);
    }

    @Test
    public void firstFixBeforeMapIsReadyWaitsForThatMap() {
        // A second screen gets a fix through the shared static holder after create but before its
        // map is ready. The old map must not gain a marker, and the fix shows as Pickup only once
        // the new map is fetched.
        int shown = map.markers.size();
        ActivityController<RideActivity> early = Robolectric.buildActivity(RideActivity.class).create();
        RideActivity.onLocationChanged.setValue(new LatLng(23.79, 90.40));
        early.start();
        idle();
        assertEquals(shown, map.markers.size());
        ((SupportMapFragment) early.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
        assertEquals(23.79, marker("Pickup").getPosition().latitude, 0);
    }

    @Test
    public void fareTakesCappedCouponOnceAndNeverUnder15() throws Exception {
        // The first confirm takes 20 taka, the upto cap, and ONE changes to "false" because it is
        // now spent.
        assertEquals("30 taka\nwith 20 taka discount", confirm());
        assertEquals("10.01 KM ", text(R.id.text_distance));
        assertEquals("false", prefs.getData("ONE"));
        assertEquals(2, map.polylines.get(0).getPoints().size());

        // Going back removes the route, shows the picker again and gives the coupon back as
        // "true".
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_picker_group).getVisibility());
        assertTrue(map.polylines.isEmpty());
        assertEquals("true", prefs.getData("ONE"));
        // A new destination close to the pickup: this time the fare comes out at the 15 taka floor
        // with no discount taken.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(23.798, 90.40), 17));
        idle();
        activity.findViewById(R.id.button_confirm_location).performClick();
        waitFor(() -> text(R.id.text_cost).startsWith("15 taka"));
        assertEquals("15 taka\nwith 0 taka discount", text(R.id.text_cost));
    }

    @Test
    public void backBeforeRouteArrivesReturnsToPicking() throws Exception {
        searchDestination();
        activity.findViewById(R.id.button_confirm_location).performClick();
        // Pressing back while the route is still downloading returns to picking at once, and the
        // late answer still draws its polyline afterwards.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_picker_group).getVisibility());
        waitFor(() -> !map.polylines.isEmpty());
    }

    @Test
    public void routeWithoutAnswerStillLetsUserGoBack() throws Exception {
        // With the server gone, the download gives an empty string and TaskBack returns no routes,
        // yet the screen still draws an empty polyline.
        server.stop(0);
        searchDestination();
        activity.findViewById(R.id.button_confirm_location).performClick();
        waitFor(() -> !map.polylines.isEmpty());
        assertTrue(map.polylines.get(0).getPoints().isEmpty());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_picker_group).getVisibility());
    }

    @Test
    public void requestedRideFollowsRiderToFare() throws Exception {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(23.785, 90.40), 17));
        idle();
        confirm();
        String rideId = request();
        // The pickup chosen by the camera move is sent as "23.785,90.4", the lat,lng text form.
        assertEquals("23.785,90.4", read("rides/" + rideId + "/latLngFrom").getValue());
        assertEquals("Pending", read("rides/" + rideId + "/status").getValue());
        assertEquals(4.5, read("rides/" + rideId + "/userRating").getValue(Double.class), 0);

        Map<String, Object> accepted = new HashMap<>(Map.of("status", "Accepted", "riderName", "Karim",
                "riderPhone", "01811000000", "rideName", "Honda CB", "riderRating", 4.8));
        // Plays the rider's side: accepting fills in the rider fields, which the screen then shows
        // in its rider profile group.
        DBHelper.getReference("rides/" + rideId).updateChildren(accepted);
        idle();
        assertEquals("Karim", text(R.id.text_rider_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.riders_profile_group).getVisibility());
        activity.findViewById(R.id.button_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01811000000", dial.getDataString());

        // A rider position written under the ride's l leads the screen to show an arrival estimate
        // in minutes.
        DBHelper.getReference("rides/" + rideId + "/l").setValue(Arrays.asList(23.79, 90.40));
        waitFor(() -> text(R.id.text_rider_time).endsWith("away"));
        assertEquals("Rider is appoximately 1 MINS away", text(R.id.text_rider_time));

        // Moving to OnRide opens a dialog with the final fare, and confirming it returns home.
        DBHelper.getReference("rides/" + rideId + "/status").setValue("OnRide");
        idle();
        AlertDialog fare = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fare: 27", ((TextView) fare.findViewById(android.R.id.message)).getText().toString());
        fare.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelRestoresCouponThenBackGoesHome() throws Exception {
        confirm();
        String rideId = request();
        // Cancelling and confirming the dialog marks the ride Cancelled, returns the coupon and
        // shows the picker again; a further back then goes home.
        activity.findViewById(R.id.button_cancel_ride).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Cancelled", read("rides/" + rideId + "/status").getValue());
        assertEquals("true", prefs.getData("ONE"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_picker_group).getVisibility());

        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAfterConfirmWithoutDestinationGoesHome() {
        // Confirming with no destination chosen leaves nothing to undo, so back goes straight
        // home.
        activity.findViewById(R.id.button_confirm_location).performClick();
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webAnswersAreRead() throws Exception {
        // An empty rows array makes getJsonData return null instead of throwing.
        assertNull(Util.getJsonData("{\"rows\":[],\"status\":\"INVALID_REQUEST\"}"));
        File answer = File.createTempFile("directions", ".json");
        // The directions answer is read through a file URI, since download only needs
        // URL.openStream.
        Files.writeString(answer.toPath(), "{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}");
        List<HashMap<String, String>> route = new TaskBack().execute(answer.toURI().toString()).get().get(0);
        // Points are running sums, so each value already includes all the earlier deltas.
        assertEquals(3, route.size());
        assertEquals("40.7", route.get(1).get("lat"));
        assertEquals("-126.453", route.get(2).get("lng"));
    }
}
