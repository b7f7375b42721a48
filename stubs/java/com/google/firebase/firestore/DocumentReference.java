package com.google.firebase.firestore;

/**
 * Stand-in for Cloud Firestore's DocumentReference: the id of one document within its collection.
 */
public class DocumentReference {

    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
