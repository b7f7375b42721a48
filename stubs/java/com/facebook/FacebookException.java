package com.facebook;

/**
 * Stand-in for the social sign-in SDK's FacebookException.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
