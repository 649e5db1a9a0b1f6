// Stand-in for the Google Maps SDK (see GoogleMap).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    /**
     * Ignores the resource id, unlike the Maps SDK.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
