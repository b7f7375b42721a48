package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Firebase Authentication (firebase-auth): the app signs in with a custom token that
 * its own server issues. The token is a JWT; its "uid" claim becomes the signed-in user. The
 * user is kept for the life of the process.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            String[] parts = token.split("\\.");
            // Only the payload is read; Firebase also verifies the token's signature and expiry on
            // its server.
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
            final FirebaseUser user = new FirebaseUser(new JSONObject(payload).getString("uid"));
            synchronized (this) {
                currentUser = user;
            }
            source.setResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        } catch (Exception e) {
            // Firebase fails with FirebaseAuthInvalidCredentialsException here, not
            // IllegalArgumentException.
            source.setException(new IllegalArgumentException("The custom token format is incorrect", e));
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
