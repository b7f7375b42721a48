package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID's InstanceIdResult: the instance's messaging token.
 */
public interface InstanceIdResult {
    /**
     * Firebase's InstanceIdResult also has getId.
     */
    String getToken();
}
