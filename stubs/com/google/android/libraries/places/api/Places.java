// Stand-in for the Places SDK (a server that can't be had here): places are looked up with
// Android's Geocoder (see AutocompleteSupportFragment), so the key is only kept as given.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {

    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
