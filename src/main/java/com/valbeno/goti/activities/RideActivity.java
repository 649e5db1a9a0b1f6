/*
 * Runs the passenger's ride-request screen on a Google map, from picking places to following an
 * assigned rider. Location fixes arrive through the static LiveData onLocationChanged. Each fix is
 * written to the user's Firebase node and refreshes nearby rider markers. setMap runs once, after
 * both the map and a first fix exist. It places a draggable pickup, and the Places autocomplete
 * adds a destination. confirmLocations draws the route and findFare prices it, after which
 * placeRide writes a ride under rides/ and checkRideStatus follows it until it starts. The string
 * field state ("input", "confirmation", "Cancelled", "Accepted", "OnRide") steers the back button,
 * the search timer and the ride listener.
 */
package com.valbeno.goti.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.valbeno.goti.R;
import com.valbeno.goti.background.GPSService;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.valbeno.goti.database.SharedPref;
import com.valbeno.goti.model.RideData;
import com.valbeno.goti.utils.DistanceMatrixApiTask;
import com.valbeno.goti.utils.TaskBack;
import com.valbeno.goti.utils.Util;
import com.valbeno.goti.utils.WaitingDialog;
import com.bumptech.glide.Glide;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public class RideActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final int CALL_PERMISSION_REQUEST_CODE = 111;
    //App Permissions
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 222;
    /**
     * Stays null until onMapReady; setMap and the marker helpers dereference it, and
     * addDriverMarker returns null while it is unset.
     */
    private GoogleMap map;
    /**
     * Newest fix from onLocationChanged. While it is null, setMap stops before placing the pickup,
     * and placeRide writes nothing.
     */
    private LatLng lastKnownLocation;
    private SharedPref sharedPref;
    /**
     * Markers for nearby riders. They are cleared and refilled on every location update; after
     * acceptance the list holds only the assigned rider's marker.
     */
    private ArrayList<Marker> nearbyRiders;
    /**
     * Listener attached to rides/<rideId> by checkRideStatus. It is kept so goToHome, cancelRide
     * and the OnRide branch can detach that same instance.
     */
    private ValueEventListener valueEventListener;
    /**
     * A fresh instance is made on each startLocationObserver call. It is observed with this
     * activity as lifecycle owner, so onChanged fires only while the activity is started.
     */
    public static MutableLiveData<LatLng> onLocationChanged;

    //Views
    private AppCompatEditText editPickup, editDestination;
    /**
     * Panels shown one at a time by stage: locationPickerGroup while choosing places,
     * priceDistanceGroup while confirming, cancellationGroup once a ride is placed,
     * ridersProfileGroup once a rider accepts.
     */
    private Group locationPickerGroup, priceDistanceGroup, ridersProfileGroup, cancellationGroup;
    private TextView textRiderName, textRideName, textRating, textRiderArrivalTime, textDistance, textTime, textCost;
    private CircleImageView imageRiderPhoto;
    private ProgressBar progressBar;
    private ImageView imageMarker;

    //Markers
    private Marker pickupMarker, destinationMarker, riderMarker;

    //Route
    private Polyline polyline;

    //Values
    private String pickup, destination, state = "input";
    /**
     * maxTime is the search budget in milliseconds; acceptance and cancellation set it to 0 to end
     * the timer loop. fare and discount hold whole taka after coupon and minimum rules.
     */
    private int maxTime, fare, discount;
    /**
     * destinationLocated freezes both camera listeners once the route is confirmed. pickupLocation
     * blocks onCameraIdle until setMap has placed the first pickup. mapLoaded keeps setMap from
     * running again from the observer.
     */
    private boolean destinationLocated = false, pickupLocation = true, mapLoaded;
    /**
     * rideId is the push key of the placed ride. riderPhone comes from the accepted ride and is
     * used by call. couponName is read in findFare and used again when a discount is handed back.
     */
    private String rideId, riderPhone, couponName;

    //Loading
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This title tells the user the pickup is chosen by panning the map under the centre
        // marker.
        setTitle("Drag pickup point from map");

        // Location is checked first. If permission is already held, the observer starts at once;
        // otherwise it starts from onRequestPermissionsResult after the user grants it.
        checkLocationRequest(getApplicationContext());

        nearbyRiders = new ArrayList<>();
        sharedPref = SharedPref.getInstance(this);

        waitingDialog = new WaitingDialog(this);
        // The dialog stays up until setMap has both a map and a location.
        waitingDialog.show(getString(R.string.location_search));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        //Groups
        locationPickerGroup = findViewById(R.id.location_picker_group);
        priceDistanceGroup = findViewById(R.id.price_distance_group);
        cancellationGroup = findViewById(R.id.cancellation_group);
        ridersProfileGroup = findViewById(R.id.riders_profile_group);

        //Edits
        editPickup = findViewById(R.id.edit_pickup);
        editDestination = findViewById(R.id.edit_destination);

        //Texts
        textCost = findViewById(R.id.text_cost);
        textDistance = findViewById(R.id.text_distance);
        textTime = findViewById(R.id.text_time);
        imageRiderPhoto = findViewById(R.id.image_rider);
        textRiderName = findViewById(R.id.text_rider_name);
        textRideName = findViewById(R.id.text_ride_name);
        textRating = findViewById(R.id.text_rating);
        textRiderArrivalTime = findViewById(R.id.text_rider_time);
        progressBar = findViewById(R.id.my_progressBar);
        imageMarker = findViewById(R.id.location_marker);
        // The centre image stays hidden until a camera move; onCameraMove shows it in place of the
        // marker being dragged.
        imageMarker.setVisibility(View.GONE);

        TextView buttonRequest = findViewById(R.id.button_request);

        Button buttonCall = findViewById(R.id.button_call);
        Button buttonCancel = findViewById(R.id.button_cancel_ride);
        Button buttonConfirm = findViewById(R.id.button_confirm_location);

        //Click listener "Request"
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeRide();
            }
        });

        //Click listener "Call"
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });

        //Click listener "Cancel"
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRide();
            }
        });

        //Click listener "Confirm location"
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLocations();
            }
        });

        // Places must be initialized before the autocomplete fragment is used. The guard avoids
        // initializing twice when the activity is created again.
        if (!Places.isInitialized())
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key));

        final AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_destination);

        // Suggestions are limited to the country code "BD".
        if (autocompleteFragment != null)
            autocompleteFragment.setCountry("BD");

        // Treats the first child of the fragment's root LinearLayout as its search icon and clears
        // its image.
        ImageView searchIcon = (ImageView) ((LinearLayout) autocompleteFragment.getView()).getChildAt(0);
        if (searchIcon != null)
            searchIcon.setImageDrawable(null);

        // Only LAT_LNG and ADDRESS are requested, which are the only fields onPlaceSelected reads.
        List<Place.Field> fields = new LinkedList<>();
        fields.add(Place.Field.LAT_LNG);
        fields.add(Place.Field.ADDRESS);
        autocompleteFragment.setPlaceFields(fields);

        autocompleteFragment.setHint("");

        // A picked place replaces any destination marker and jumps the camera there. The camera
        // idle that follows re-drops the marker at the map centre with a reverse-geocoded address.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                if (destinationMarker != null)
                    destinationMarker.remove();
                if (place.getLatLng() != null) {
                    destination = place.getAddress();
                    setMapToTargetLocation(place.getLatLng(), "Select destination");
                    setTitle("Drag destination from map");
                }
            }

            @Override
            public void onError(Status status) {
            }
        });

        // onMapReady is called once the map is ready, which may be before or after the first
        // location fix.
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
    }

    /**
     * Asks for both location permissions only when neither is held. If either one is granted, the
     * observer starts straight away.
     */
    public void checkLocationRequest(Context context) {
        //Check location
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(RideActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            startLocationObserver();
        }
    }

    //Start location observer
    private void startLocationObserver() {
        // Called before the LiveData is created; its return value is not kept.
        GPSService.getSingletonObject(getApplicationContext());
        onLocationChanged = new MutableLiveData<>();
        onLocationChanged.observe(this, new Observer<LatLng>() {
            @Override
            public void onChanged(LatLng location) {
                // Null values are ignored, so a null post changes nothing.
                if (location != null) {
                    lastKnownLocation = location;

                    //Set up the map once the first location and the map are known
                    if (!mapLoaded && map != null)
                        setMap();

                    // Old rider markers are removed before each refresh, so markers from earlier
                    // fixes do not pile up.
                    if (nearbyRiders.size() != 0) {
                        for (Marker marker : nearbyRiders)
                            marker.remove();
                        nearbyRiders.clear();
                    }

                    // Writes the fix in GeoFire's layout: "g" holds the geohash string and "l"
                    // holds [lat, lng]. updateChildren replaces only these two children of the
                    // user node.
                    GeoHash geoHash = new GeoHash(new GeoLocation(location.latitude, location.longitude));

                    Map<String, Object> userChild = new HashMap<>();
                    userChild.put("/g", geoHash.getGeoHashString());
                    userChild.put("/l", Arrays.asList(location.latitude, location.longitude));

                    DBHelper.getReference("users/" + DBConstants.getUID() + "/").updateChildren(userChild);
                    lastKnownLocation = location;

                    // Nearby riders are fetched with a one-time read and only before a ride is
                    // accepted or under way. Afterwards checkRideStatus draws the assigned rider
                    // instead.
                    if (!(state.equals("Accepted") || state.equals("OnRide"))) {
                        DBHelper.getReference("users/" + DBConstants.getUID() + "/nearbyRiders/")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                            // GeoFire.getLocationValue reads each child's "g"/"l"
                                            // pair back into a GeoLocation.
                                            GeoLocation location = GeoFire.getLocationValue(snapshot);
                                            nearbyRiders.add(addDriverMarker(location));
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                    }
                }
            }
        });
    }

    //Add driver marker
    private Marker addDriverMarker(GeoLocation location) {
        // Builds a fixed bike-icon marker at the given coordinates. The marker is returned so
        // callers can remove it later.
        double lat = location.latitude;
        double lng = location.longitude;

        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lng))
                .draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_red));

        if (map != null)
            return map.addMarker(markerOptions);
        return null;
    }

    //On Map Ready
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is stored before setMap, which needs it. setMap may return early, and
        // the location observer then retries it.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
        setMap();
    }

    /**
     * Does nothing until a location permission is held. After setMyLocationEnabled it also waits
     * for lastKnownLocation, leaving mapLoaded false so the next location update calls it again.
     */
    private void setMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        map.setMyLocationEnabled(true);
        if (lastKnownLocation == null)
            return;
        waitingDialog.dismiss();

        // Drops the pickup marker at the current fix and fills pickup with that position's
        // reverse-geocoded address.
        setMapToTargetLocation(lastKnownLocation, "Select pickup point");
        pickup = Util.getCompleteAddressString(this, lastKnownLocation.latitude, lastKnownLocation.longitude);
        // Clearing this flag lets onCameraIdle start moving the pickup as the user pans.
        pickupLocation = false;

        //On camera idle listener
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Nothing is moved once the route is confirmed, or before the first pickup exists.
                if (destinationLocated || pickupLocation)
                    return;

                imageMarker.setVisibility(View.INVISIBLE);

                if (destinationMarker != null) {
                    destinationMarker.remove();
                    CameraPosition cameraPosition = map.getCameraPosition();
                    destination = Util.getCompleteAddressString(RideActivity.this, cameraPosition.target.latitude, cameraPosition.target.longitude);

                    if (destination != null && destination.length() > 0)
                        setMarkerToUpdatedLocation(cameraPosition.target, "Select destination");

                } else if (pickupMarker != null) {
                    pickupMarker.remove();
                    CameraPosition cameraPosition = map.getCameraPosition();
                    pickup = Util.getCompleteAddressString(RideActivity.this, cameraPosition.target.latitude, cameraPosition.target.longitude);

                    if (pickup != null && pickup.length() > 0)
                        setMarkerToUpdatedLocation(cameraPosition.target, "Select pickup point");
                }
            }
        });

        // While panning, the editable marker is removed and the fixed centre image stands in for
        // it. Pickup is editable only until a destination marker exists.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (destinationMarker != null && !destinationLocated) {
                    destinationMarker.remove();
                    imageMarker.setVisibility(View.VISIBLE);
                } else if (pickupMarker != null && !destinationLocated) {
                    pickupMarker.remove();
                    imageMarker.setVisibility(View.VISIBLE);
                }
            }
        });
        // Set only after a pickup has been placed, so the observer keeps retrying setMap until
        // then.
        mapLoaded = true;
    }

    //Set map to target location
    private void setMapToTargetLocation(LatLng location, String type) {
        // Any type other than exactly "Select pickup point" is treated as the destination. The
        // matching marker field is replaced and its text box filled.
        if (type.equals("Select pickup point")) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(location)
                    .title("Pickup")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup));
            pickupMarker = map.addMarker(markerOptions);

            editPickup.setText(pickup);


        } else {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(location)
                    .title("Destination")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_destination));
            destinationMarker = map.addMarker(markerOptions);

            editDestination.setText(destination);
        }
        // moveCamera jumps to zoom 17 without animating. The camera idle event this causes
        // re-drops the marker at the centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        setVibration();
    }

    //Set updated marker on map
    private void setMarkerToUpdatedLocation(LatLng location, String type) {
        // Same as setMapToTargetLocation but leaves the camera alone. It is called from
        // onCameraIdle, and moving the camera here would fire another idle.
        if (type.equals("Select pickup point")) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(location)
                    .title("Pickup")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup));
            pickupMarker = map.addMarker(markerOptions);

            editPickup.setText(pickup);


        } else {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(location)
                    .title("Destination")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_destination));
            destinationMarker = map.addMarker(markerOptions);

            editDestination.setText(destination);
        }

        setVibration();
    }

    /**
     * Gives a 100 ms buzz as feedback when a marker is dropped. From API 26 it uses
     * VibrationEffect; older devices use the long overload.
     */
    private void setVibration() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(100);
        }
    }

    /**
     * Needs a destination marker and uses the pickup marker as well. It switches to the
     * confirmation stage, fetches and draws the route, and starts pricing at once without waiting
     * for the route.
     */
    public void confirmLocations() {
        if (destinationMarker != null) {
            setTitle("Request Ride");
            state = "confirmation";
            TaskBack taskBack = new TaskBack() {
                @Override
                protected void onPostExecute(List<List<HashMap<String, String>>> result) {
                    // result holds routes, each a list of points stored as maps with "lat" and
                    // "lng" strings.
                    super.onPostExecute(result);
                    ArrayList<LatLng> points;
                    PolylineOptions lineOptions = new PolylineOptions();

                    // Traversing through all the routes
                    for (int i = 0; i < result.size(); i++) {
                        points = new ArrayList<>();
                        // lineOptions is replaced on every pass, so only the last route's points
                        // reach the map. An empty result still adds an empty polyline.
                        lineOptions = new PolylineOptions();

                        // Fetching i-th route
                        List<HashMap<String, String>> path = result.get(i);

                        // Fetching all the points in i-th route
                        for (int j = 0; j < path.size(); j++) {
                            HashMap<String, String> point = path.get(j);

                            double lat = Double.parseDouble(point.get("lat"));
                            double lng = Double.parseDouble(point.get("lng"));
                            LatLng position = new LatLng(lat, lng);

                            points.add(position);
                        }

                        lineOptions.addAll(points);
                        lineOptions.width(10);
                        lineOptions.color(getResources().getColor(R.color.colorAccent));
                        lineOptions.geodesic(true);
                    }

                    // The previous route is removed first, so repeated confirmations leave one
                    // line on the map.
                    if (polyline != null)
                        polyline.remove();
                    polyline = map.addPolyline(lineOptions);
                    // The bounds cover only the two markers, not every route point.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude));
                    builder.include(new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude));
                    LatLngBounds bounds = builder.build();
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;
                    // Example: a 1080 px wide screen gives (int)(1080 * 0.20) = 216 px of padding
                    // on each side.
                    int padding = (int) (width * 0.20); // offset from edges of the map 20% of screen width

                    // Apply the padding to the latlongbound
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    map.animateCamera(cu);
                }
            };

            // Getting URL to the Google Directions API
            String url = Util.getDirectionsUrl(new LatLng(pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude),
                    new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude)) + "&key=YOUR_API_KEY";

            // Start downloading the route

            taskBack.execute(url);

            // Freezes marker editing by the camera listeners while the route and fare are shown.
            destinationLocated = true;

            // Slide location picker out of view
            locationPickerGroup.animate().translationYBy(1000).setDuration(2000);

            // Find fare
            findFare();

        } else
            Toast.makeText(getApplicationContext(), "Select Destination", Toast.LENGTH_SHORT).show();
    }

    //Find fare()
    public void findFare() {
        // Swaps the picker panel for the price panel, then asks the distance matrix service for
        // the pickup-to-destination trip.
        locationPickerGroup.setVisibility(View.GONE);
        priceDistanceGroup.setVisibility(View.VISIBLE);

        DistanceMatrixApiTask distanceMatrixApiTask = new DistanceMatrixApiTask() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null or empty response leaves the distance, time and cost texts unchanged.
                if (!TextUtils.isEmpty(s) && s.length() > 0) {
                    double[] data = Util.getJsonData(s);
                    if (data != null) {
                        // data[0] is shown as metres over 1000 and data[1] as seconds over 60. The
                        // base fare is 5 taka per km, truncated: 7.3 km gives 36.5, so 36.
                        textDistance.setText(String.format("%.2f KM ", data[0] / 1000));
                        textTime.setText(String.format("%.2f min", (data[1]) / 60));

                        //Calculate cost
                        fare = (int) ((data[0] / 1000) * 5);

                        //Check coupon
                        couponName = sharedPref.getData("coupon");

                        //Calculate cost
                        if (couponName != null && sharedPref.getData(couponName).equals("true")) {
                            // The saved "discount" is a percentage of the fare and "upto" caps it.
                            // Example: fare 36, rate 50, cap 20 gives a discount of 18, which is
                            // within the cap.
                            double discountRate = Double.parseDouble(sharedPref.getData("discount"));
                            discount = (int) ((discountRate * fare) / 100);
                            System.out.println("Discount: " + discount);
                            int upTo = Integer.parseInt(sharedPref.getData("upto"));
                            System.out.println("upto: " + upTo);
                            if (discount > upTo)
                                discount = upTo;
                            System.out.println("Fare: " + fare);

                            // After the discount the fare is raised to at least 15 taka. Example:
                            // fare 20 at 50% gives 10, which becomes 15.
                            int currentFare = fare - discount;
                            System.out.println("Current fare: " + currentFare);
                            currentFare = Math.max(currentFare, 15);
                            System.out.println("Current fare: " + currentFare);
                            // The discount is recomputed as what was actually taken off after the
                            // 15 taka floor. In the 20 taka example it drops from 10 to 5, so a
                            // coupon can only count as used when it changed the price.
                            discount = ((fare - currentFare) < 0 ? 0 : (fare - currentFare));

                            System.out.println("Discount: " + discount);
                            fare = currentFare;
                            System.out.println("Fare: " + fare);

                            textCost.setText(String.format("%s taka\nwith %s taka discount",
                                    String.valueOf(fare), String.valueOf(discount)));

                            //Store used Coupon
                            if (discount != 0)
                                sharedPref.saveData(couponName, "false");

                        } else {
                            //Minimum Fare 15 taka
                            fare = Math.max(fare, 15);
                            System.out.println("No coupon");
                            textCost.setText(String.format("%s taka", String.valueOf(fare)));
                        }
                    }
                }
            }
        };
        String url = Util.getDistanceMatrixUrl(new LatLng(pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude), new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude));

        distanceMatrixApiTask.execute(url);
    }

    /**
     * Shows the waiting dialog and does nothing further when no fix exists yet. Otherwise it reads
     * the user's rating once and then writes the full RideData.
     */
    private void placeRide() {
        //Waiting dialog
        waitingDialog.show("Please wait...");

        if (lastKnownLocation != null) {
            // push() creates the key locally, so rideId is known before anything is written.
            rideId = DBHelper.getReference("rides/").push().getKey();

            String pickupLatitude = String.valueOf(pickupMarker.getPosition().latitude);
            String pickupLongitude = String.valueOf(pickupMarker.getPosition().longitude);
            // Coordinates are sent as "lat,lng" strings, for example "23.81,90.41".
            String latlngfrom = pickupLatitude + "," + pickupLongitude;

            String destinationLatitude = String.valueOf(destinationMarker.getPosition().latitude);
            String destinationLongitude = String.valueOf(destinationMarker.getPosition().longitude);
            String latlngto = destinationLatitude + "," + destinationLongitude;

            DBHelper.getReference("users/" + DBConstants.getUID() + "/userRating/").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The rating comes from users/<uid>/userRating and is unboxed into a double.
                    double rating = dataSnapshot.getValue(Double.class);
                    RideData rideData = new RideData(DBConstants.getUID(), sharedPref.getData("userName"), sharedPref.getData("userPhone"),
                            sharedPref.getData("userPhoto"), rating, latlngfrom, latlngto, pickup, destination, fare, discount);

                    DBHelper.getReference("rides/" + rideId).setValue(rideData).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            waitingDialog.dismiss();
                            priceDistanceGroup.setVisibility(View.GONE);
                            cancellationGroup.setVisibility(View.VISIBLE);
                            // "Cancelled" is the state a placed but not yet accepted ride stays
                            // in. The timer and onBackPressed test for it.
                            state = "Cancelled";
                            // The timer and the ride listener start only after the write succeeds,
                            // so rideId always points at a stored ride.
                            startTimer();
                            checkRideStatus();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            e.printStackTrace();
                            waitingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "RIDE HAS NOT BEEN PLACED", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    waitingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "RIDE HAS NOT BEEN PLACED", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void startTimer() {
        // 120 seconds of searching before the app gives up on finding a rider.
        maxTime = 120 * 1000;
        textRiderArrivalTime.setText(getString(R.string.ride_search));
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Ticks once per second on a background thread. The bar advances in seconds, and the loop
        // ends when timePassed passes maxTime. That takes 121 ticks if nothing intervenes, or
        // sooner once acceptance or cancellation sets maxTime to 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int timePassed = 0;
                while (timePassed <= maxTime) {
                    timePassed += 1000;
                    if (state.equals("Accepted")) {
                        progressBar.setVisibility(View.GONE);
                        maxTime = 0;
                    } else {
                        progressBar.setProgress(timePassed / 1000);
                        SystemClock.sleep(1000);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Alert");
                        // When the loop ends, the cancel dialog is offered only if the ride is
                        // still waiting. A cancel that already reset state to "input" suppresses
                        // it.
                        if (state.equals("Cancelled")) {
                            progressBar.setVisibility(View.GONE);
                            if (!state.equals("Accepted")) {
                                textRiderArrivalTime.setText("No rider is available right now");
                                progressBar.setVisibility(View.GONE);
                                cancelRide();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Live listener on the ride. On the first "Accepted" it shows the rider's profile and stops
     * the timer. Later "Accepted" updates move the rider marker and refresh the arrival time.
     * "OnRide" detaches the listener and shows the fare.
     */
    private void checkRideStatus() {
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                RideData rideData = dataSnapshot.getValue(RideData.class);

                if (rideData != null && rideData.getStatus().equals("Accepted")) {
                    progressBar.setVisibility(View.GONE);

                    // The first acceptance fills the profile panel and records the phone. After
                    // state becomes "Accepted", updates take the else branch, which only tracks
                    // the rider.
                    if (!state.equals("Accepted")) {
                        maxTime = 0;
                        progressBar.setVisibility(View.GONE);
                        textRiderArrivalTime.setText("Your rider is arriving");

                        ridersProfileGroup.setVisibility(View.VISIBLE);

                        textRiderName.setText(rideData.getRiderName());
                        Glide.with(getApplicationContext()).load(rideData.getRiderPhoto()).into(imageRiderPhoto);
                        textRideName.setText(rideData.getRideName());
                        textRating.setText(String.valueOf(rideData.getRiderRating()));

                        riderPhone = rideData.getRiderPhone();
                        state = "Accepted";
                    } else {
                        for (Marker marker : nearbyRiders)
                            marker.remove();
                        nearbyRiders.clear();

                        // The rider's position is read from "g"/"l" children on the ride node
                        // itself. Without them the marker is left unchanged.
                        GeoLocation location = GeoFire.getLocationValue(dataSnapshot);
                        if (location != null) {
                            riderMarker = addDriverMarker(location);
                            nearbyRiders.add(riderMarker);
                            findTimeDurationToReachToUser();
                        }
                    }

                } else if (rideData != null && rideData.getStatus().equals("OnRide")) {
                    // The listener is removed before the dialog, so further ride changes cannot
                    // show the fare again.
                    DBHelper.getReference("rides/")
                            .child(rideId)
                            .removeEventListener(valueEventListener);
                    cancellationGroup.setVisibility(View.GONE);
                    //Fare dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(RideActivity.this);
                    builder.setTitle("Fare");
                    builder.setMessage("Fare: " + rideData.getFare());
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToHome();
                        }
                    });
                    builder.create().show();
                    state = "OnRide";
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        DBHelper.getReference("rides/" + rideId).addValueEventListener(valueEventListener);
    }


    /**
     * Asks the distance matrix service for the trip from the rider's marker to the pickup and
     * shows the duration, read from element 1 in seconds.
     */
    private void findTimeDurationToReachToUser() {
        DistanceMatrixApiTask distanceMatrixApiTask = new DistanceMatrixApiTask() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!TextUtils.isEmpty(s) && s.length() >= 0) {

                    double[] duration = Util.getJsonData(s);
                    if (duration != null) {
                        int time = (int) duration[1];
                        int mins = 0, secs = 0;

                        // Times of a minute or more are shown in whole minutes, truncated: 150 s
                        // shows 2 MINS. Shorter times show seconds: 45 s shows 45 SEC.
                        if (time >= 60) {
                            mins = time / 60;
                        } else secs = time;

                        if (mins > 0) {
                            String remainingTime = "Rider is appoximately " + mins + " MINS away";
                            textRiderArrivalTime.setText(remainingTime);
                        } else {
                            String remainingTime = "Rider is appoximately " + secs + " SEC away";
                            textRiderArrivalTime.setText(remainingTime);
                        }
                    }
                } else
                    Toast.makeText(getApplicationContext(), "DATA NOT FOUND", Toast.LENGTH_SHORT).show();
            }
        };
        String url = Util.getDistanceMatrixUrl(new LatLng(riderMarker.getPosition().latitude, riderMarker.getPosition().longitude), new LatLng(pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude));
        distanceMatrixApiTask.execute(url);
    }

    /**
     * Detaches the ride listener before leaving, so no ride callbacks run after finish.
     */
    private void goToHome() {
        if (valueEventListener != null)
            DBHelper.getReference("rides/")
                    .child(rideId)
                    .removeEventListener(valueEventListener);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Asks for confirmation, then writes "Cancelled" to the ride's status. The screen is reset
     * only when that write succeeds; on failure nothing changes.
     */
    private void cancelRide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cancel Ride?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBHelper.getReference("rides/" + rideId + "/status")
                        .setValue("Cancelled")
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                if (valueEventListener != null)
                                    DBHelper.getReference("rides/")
                                            .child(rideId)
                                            .removeEventListener(valueEventListener);
                                // Setting maxTime to 0 ends the timer loop at its next check.
                                maxTime = 0;

                                //Restore the unused coupon
                                if (discount != 0 && couponName != null)
                                    sharedPref.saveData(couponName, "true");

                                cancellationGroup.setVisibility(View.GONE);
                                ridersProfileGroup.setVisibility(View.GONE);
                                locationPickerGroup.setVisibility(View.VISIBLE);
                                setTitle("Drag destination from map");
                                if (polyline != null)
                                    polyline.remove();
                                destinationLocated = false;
                                // After cancelling, the user is back at picking a destination,
                                // with the pickup kept and the destination marker editable again.
                                state = "input";
                            }
                        });
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void call() {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // involved.
        Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + riderPhone));
        startActivity(intent);
    }

    //On Request Permission Result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request is handled. grantResults[0] is ACCESS_FINE_LOCATION, the first
        // permission in the request order, so the observer starts only when fine location is
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationObserver();
        }
    }

    //Set title
    private void setTitle(String title) {
        // Sets the action bar title, and does nothing when the activity has no action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Back depends on the stage. From confirmation it returns to destination picking and hands
        // back any coupon discount. A placed or accepted ride offers cancellation. From input or
        // OnRide it opens MainActivity and closes this task's activities. Any other state ignores
        // back.
        switch (state) {
            case "confirmation":
                priceDistanceGroup.setVisibility(View.GONE);
                locationPickerGroup.setVisibility(View.VISIBLE);
                setTitle("Drag destination from map");
                if (polyline != null)
                    polyline.remove();
                destinationLocated = false;
                state = "input";

                //Restore the coupon taken by the fare shown
                if (discount != 0 && couponName != null)
                    sharedPref.saveData(couponName, "true");
                break;

            case "Accepted":
            case "Cancelled":
                cancelRide();
                break;

            case "input":
            case "OnRide":
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finishAffinity();
                break;
        }
    }
}
