package com.bramelia.android.account;

/**
 * Class representing a request to login with an {@link Account}.
 *
 */
public class LoginRequest {

    // Construction ///////////

    public LoginRequest(String schoolId, String username, String password) {}
}
