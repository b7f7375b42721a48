package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's FieldValue: serverTimestamp() marks a field that the store fills
 * with the time of the write.
 */
public class FieldValue {

    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
