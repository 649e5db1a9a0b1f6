// Stand-in for GeoFire (not served by any registry here): reads a location stored as "l" = [lat, lng].
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;

public class GeoFire {

    //Null when the snapshot holds no location
    public static GeoLocation getLocationValue(DataSnapshot snapshot) {
        DataSnapshot location = snapshot.child("l");
        Double latitude = location.child("0").getValue(Double.class), longitude = location.child("1").getValue(Double.class);
        return latitude == null || longitude == null ? null : new GeoLocation(latitude, longitude);
    }
}
