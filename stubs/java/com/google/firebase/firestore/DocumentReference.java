package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's DocumentReference: the id of one document within its collection.
 */
public class DocumentReference {

    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
