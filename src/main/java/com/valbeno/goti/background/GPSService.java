/*
 * Feeds GPS fixes to the ride screen through a static holder on RideActivity. The first
 * getSingletonObject call for a context registers this object for updates on the main looper. Each
 * fix is turned into a LatLng and posted to RideActivity.onLocationChanged, but only while that
 * holder exists; otherwise the fix is dropped.
 */
package com.valbeno.goti.background;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.valbeno.goti.activities.RideActivity;
import com.google.android.gms.maps.model.LatLng;

//Asks for location updates and posts each fix to RideActivity.onLocationChanged
public class GPSService implements LocationListener {

    private static GPSService instance;
    private final Context context;

    @SuppressLint("MissingPermission")
    private GPSService(Context context) {
        this.context = context;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates arrive at most every 1000 ms with no minimum distance, and they are delivered on
        // the main thread.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
    }

    //One instance for the application context it is given
    public static GPSService getSingletonObject(Context context) {
        // Contexts are compared by reference, so a different context object builds and registers a
        // new instance.
        if (instance == null || instance.context != context)
            instance = new GPSService(context);
        return instance;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (RideActivity.onLocationChanged != null)
            RideActivity.onLocationChanged.postValue(new LatLng(location.getLatitude(), location.getLongitude()));
    }
}
