/*
 * Republishes the notification color resource id from R; resolve it through Resources before using
 * it as a color.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the color
 * resource of the same name.
 */
public final class ColorRes {
    public static final int notification = R.color.notification;
}
