// Stand-in for GeoFire (not served by any registry here): the geohash of a location, 10 characters,
// made by halving the longitude and latitude ranges in turn.
package com.firebase.geofire.core;

import com.firebase.geofire.GeoLocation;

public class GeoHash {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final String geoHash;

    public GeoHash(GeoLocation location) {
        double[] latitude = {-90, 90}, longitude = {-180, 180};
        StringBuilder hash = new StringBuilder();
        for (int bit = 0, value = 0; hash.length() < 10; bit++) {
            double[] range = bit % 2 == 0 ? longitude : latitude;
            double coordinate = bit % 2 == 0 ? location.longitude : location.latitude, middle = (range[0] + range[1]) / 2;
            value = value << 1 | (coordinate >= middle ? 1 : 0);
            range[coordinate >= middle ? 0 : 1] = middle;
            if (bit % 5 == 4) {
                hash.append(BASE32.charAt(value));
                value = 0;
            }
        }
        geoHash = hash.toString();
    }

    public String getGeoHashString() {
        return geoHash;
    }
}
