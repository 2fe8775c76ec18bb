/* Stand-in for the Realtime Database's error (see FirebaseDatabase); the tree in memory raises none. */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public Exception toException() {
        return new Exception("Firebase Database error: " + message);
    }
}
