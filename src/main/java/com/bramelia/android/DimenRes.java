package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the dimen
 * resource of the same name.
 */
public final class DimenRes {
}
