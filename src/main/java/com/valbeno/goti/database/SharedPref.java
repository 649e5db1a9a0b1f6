/*
 * Stores string values in the app-private preferences file named goti, which holds profile fields
 * and coupon state. Writes go through apply, so getData called right after saveData already sees
 * the new value.
 */
package com.valbeno.goti.database;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private final SharedPreferences preferences;

    private SharedPref(Context context) {
        preferences = context.getSharedPreferences("goti", Context.MODE_PRIVATE);
    }

    //The system keeps one preferences file per name, so every instance shares the same data
    public static SharedPref getInstance(Context context) {
        return new SharedPref(context);
    }

    public void saveData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    //Null when the key was never saved
    public String getData(String key) {
        return preferences.getString(key, null);
    }
}
