package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FirebaseUser: the signed-in user.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + "}";
    }
}
