package com.google.firebase;

import java.util.Date;

/**
 * Stand-in for Firebase's Timestamp (firebase-common): a point in time in seconds and
 * nanoseconds.
 */
public class Timestamp {

    private final long seconds;
    private final int nanoseconds;

    public Timestamp(Date date) {
        long millis = date.getTime();
        seconds = Math.floorDiv(millis, 1000L);
        nanoseconds = (int) Math.floorMod(millis, 1000L) * 1000000;
    }
}
