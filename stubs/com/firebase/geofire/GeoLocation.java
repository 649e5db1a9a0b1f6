// Stand-in for GeoFire (not served by any registry here): a latitude and longitude pair.
package com.firebase.geofire;

public class GeoLocation {

    public final double latitude, longitude;

    /**
     * Unlike GeoFire, takes out-of-range coordinates without throwing.
     */
    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
