package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID's InstanceIdResult: the instance id and its messaging token.
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
