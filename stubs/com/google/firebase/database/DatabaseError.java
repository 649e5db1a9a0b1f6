// Stand-in for a Firebase Realtime Database error (see FirebaseDatabase); the in-memory tree raises none.
package com.google.firebase.database;

/**
 * Holds only a message behind a public constructor, whereas Firebase's DatabaseError is built
 * through factory methods and also carries a code and details.
 */
public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
