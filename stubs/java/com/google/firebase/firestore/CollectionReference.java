package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Cloud Firestore's CollectionReference: add() stores a copy of the document under a
 * new id; a FieldValue.serverTimestamp() value becomes the time of the write.
 */
public class CollectionReference {

    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    public Task<DocumentReference> add(Object data) {
        TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        Map<String, Object> document = new LinkedHashMap<>();
        // Only a Map is accepted; Firestore also maps plain objects, where this cast throws.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
            // Nested sentinels stay unreplaced, unlike Firestore.
            Object value = e.getValue() == FieldValue.SERVER_TIMESTAMP ? new Date() : e.getValue();
            document.put(String.valueOf(e.getKey()), value);
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        synchronized (documents) {
            documents.put(id, document);
        }
        source.setResult(new DocumentReference(id));
        return source.getTask();
    }
}
