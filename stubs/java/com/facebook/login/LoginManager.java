package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.Profile;

/**
 * Stand-in for the social sign-in SDK's LoginManager: logOut() forgets the signed-in user.
 */
public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
