/*
 * Turns a slash-separated path into a reference on the default Firebase Realtime Database
 * instance.
 */
package com.valbeno.goti.database;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class DBHelper {

    public static DatabaseReference getReference(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }
}
