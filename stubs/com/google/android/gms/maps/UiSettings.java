// Stand-in for the Google Maps SDK (see GoogleMap): nothing is drawn, so there are no controls to set.
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
