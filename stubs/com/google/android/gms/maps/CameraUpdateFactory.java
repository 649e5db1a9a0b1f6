// Stand-in for the Google Maps SDK (see GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    //Centres the bounds; with nothing drawn there is no zoom to fit
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Ignores width, height and padding, unlike the Maps SDK.
        return new CameraUpdate(bounds.getCenter(), null);
    }
}
