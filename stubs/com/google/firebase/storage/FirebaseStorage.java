// Stand-in for Firebase Storage (a server that can't be had here): files are copied into a local
// folder, goti-storage in the temporary directory, and their download URL is the copy's file: Uri.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "goti-storage"));
    }
}
