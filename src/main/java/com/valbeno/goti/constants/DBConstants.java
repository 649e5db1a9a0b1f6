/*
 * Reads the current user's id from Firebase Auth, and callers get null while no one is signed in.
 */
package com.valbeno.goti.constants;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;

public class DBConstants {

    //The signed-in user's uid
    public static String getUID() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }
}
