package com.facebook;

/**
 * Stand-in for the social sign-in SDK's AccessToken: the token of a signed-in user.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // This stub only keeps the token in memory, whereas the SDK also caches it and broadcasts
        // the change.
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
