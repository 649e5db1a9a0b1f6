// Stand-in for the Google Maps SDK (see GoogleMap): an icon, never drawn here.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
