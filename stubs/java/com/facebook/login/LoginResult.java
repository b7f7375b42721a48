package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Stand-in for the social sign-in SDK's LoginResult: the token and the permissions granted.
 */
public class LoginResult {

    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
