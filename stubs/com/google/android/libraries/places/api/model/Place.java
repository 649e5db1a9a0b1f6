// Stand-in for the Places SDK (see Places): a place found by the Geocoder.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final LatLng latLng;
    private final String address;

    public Place(LatLng latLng, String address) {
        this.latLng = latLng;
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getAddress() {
        return address;
    }

    //The Geocoder gives every field at once
    public enum Field {
        LAT_LNG, ADDRESS
    }
}
