/*
 * Helpers shared across screens: a connectivity check, dd-MM-yyyy date handling, EXIF rotation,
 * reverse geocoding, and building and reading Maps web API requests. getDirectionsUrl and
 * getDistanceMatrixUrl both build their URLs through mapsUrl, whose base can be changed with a
 * system property. getJsonData reads the numbers back out of a Distance Matrix answer fetched by
 * DistanceMatrixApiTask.
 */
package com.valbeno.goti.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {

    //Base address of the Maps web APIs; runs point it elsewhere with -Dgoti.maps.url=...
    private static final String MAPS_URL_PROPERTY = "goti.maps.url";
    private static final String DATE_PATTERN = "dd-MM-yyyy";

    public static boolean notConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity manager counts as offline, and so does a network that exists but
        // isn't connected.
        return info == null || !info.isConnected();
    }

    //Today at midnight
    public static Date getToday() {
        // Formatting now to day precision and parsing it back drops the hour, minute and second.
        // The result then compares directly with other dates parsed from the same pattern.
        return getToday(new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date()));
    }

    //A date written as DATE_PATTERN, null when it is not
    public static Date getToday(String date) {
        try {
            // A new SimpleDateFormat is built for each call because the class isn't thread-safe.
            // Parsing is lenient by default, so an out-of-range day rolls into the next month
            // instead of giving null.
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    //Degrees the photo is turned by
    public static int getImageOrientation(String path) {
        try {
            // Only the three rotation tags map to degrees. Mirrored orientations, the normal
            // default and unreadable files all give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        StringBuilder address = new StringBuilder();
        try {
            // Asks for at most one match; if the geocoder fails or finds nothing, the result is an
            // empty string.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address found = addresses.get(0);
                // Address lines are joined with a comma and a space, so lines "A" and "B" give "A,
                // B".
                for (int i = 0; i <= found.getMaxAddressLineIndex(); i++)
                    address.append(i == 0 ? "" : ", ").append(found.getAddressLine(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address.toString();
    }

    private static String mapsUrl(String api, String query) {
        // When the property is unset, the default host is used. The path always ends in
        // /maps/api/, then the api name, then /json, followed by the query.
        return System.getProperty(MAPS_URL_PROPERTY, "https://maps.googleapis.com") + "/maps/api/" + api + "/json?" + query;
    }

    private static String latLng(LatLng point) {
        // Doubles print in Java's shortest form, so 23.785 and 90.4 give "23.785,90.4", the value
        // the ride test reads back from latLngFrom.
        return point.latitude + "," + point.longitude;
    }

    public static String getDirectionsUrl(LatLng origin, LatLng destination) {
        return mapsUrl("directions", "origin=" + latLng(origin) + "&destination=" + latLng(destination) + "&mode=driving");
    }

    public static String getDistanceMatrixUrl(LatLng origin, LatLng destination) {
        return mapsUrl("distancematrix", "origins=" + latLng(origin) + "&destinations=" + latLng(destination) + "&mode=driving");
    }

    //Metres and seconds of a Distance Matrix answer, null when it holds no result
    public static double[] getJsonData(String json) {
        try {
            // Only the first row and its first element are read, which fits a request with one
            // origin and one destination. An empty rows array or an element without distance
            // raises JSONException, and that becomes null.
            JSONObject element = new JSONObject(json).getJSONArray("rows").getJSONObject(0)
                    .getJSONArray("elements").getJSONObject(0);
            return new double[]{element.getJSONObject("distance").getDouble("value"),
                    element.getJSONObject("duration").getDouble("value")};
        } catch (JSONException e) {
            return null;
        }
    }
}
