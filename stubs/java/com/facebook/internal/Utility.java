package com.facebook.internal;

/**
 * Stand-in for the social sign-in SDK's internal Utility: the two helpers its own classes use.
 */
public final class Utility {

    private Utility() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static <T> boolean areObjectsEqual(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }
}
