package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the social sign-in SDK's LoginResult: the token of the sign-in.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
