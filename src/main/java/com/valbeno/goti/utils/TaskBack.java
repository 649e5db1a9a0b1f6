/*
 * Turns a Directions answer into lists of points for drawing. doInBackground downloads the JSON
 * and takes each route's overview_polyline points string. decodePolyline then rebuilds the points
 * as running latitude and longitude sums.
 */
package com.valbeno.goti.utils;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Downloads a Directions answer and returns each route as its points, keyed "lat" and "lng"
public class TaskBack extends AsyncTask<String, Void, List<List<HashMap<String, String>>>> {

    @Override
    protected List<List<HashMap<String, String>>> doInBackground(String... url) {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        try {
            // A failed download returns an empty string, and that fails to parse here. The catch
            // then leaves routes empty instead of failing the task.
            JSONArray array = new JSONObject(DistanceMatrixApiTask.download(url[0])).getJSONArray("routes");
            for (int i = 0; i < array.length(); i++)
                routes.add(decodePolyline(array.getJSONObject(i).getJSONObject("overview_polyline").getString("points")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    //Google's encoded polyline: zigzag deltas of degrees * 1e5 in groups of five bits
    private static List<HashMap<String, String>> decodePolyline(String encoded) {
        List<HashMap<String, String>> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character carries five data bits offset by 63, and a set 0x20 bit means
                    // more groups follow for this number.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // A set low bit marks a negative value: a result of 5 gives ~2 = -3, while a
                // result of 4 gives 2.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            HashMap<String, String> point = new HashMap<>();
            // The values count whole 1e-5 degrees, so a running lat of 4070000 becomes "40.7".
            point.put("lat", String.valueOf(lat / 1E5));
            point.put("lng", String.valueOf(lng / 1E5));
            points.add(point);
        }
        return points;
    }
}
