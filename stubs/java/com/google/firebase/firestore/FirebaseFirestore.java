package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore (firebase-firestore): collections of documents kept in memory for
 * the life of the process.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    private final Map<String, CollectionReference> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Path not checked; Firestore rejects paths with an even segment count.
     */
    public synchronized CollectionReference collection(String path) {
        CollectionReference collection = collections.get(path);
        if (collection == null) {
            collection = new CollectionReference();
            collections.put(path, collection);
        }
        return collection;
    }
}
