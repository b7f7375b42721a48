package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (firebase-iid): gives this app instance an id and a
 * messaging token, both made once per process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
    private final String token = id + ":" + UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        // Made locally and ready at once; Firebase fetches the token from its servers
        // asynchronously.
        source.setResult(() -> token);
        return source.getTask();
    }
}
