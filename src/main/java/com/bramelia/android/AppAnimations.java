/*
 * Republishes the two anim resource ids from R under the same names, so the values follow R
 * whenever resources are regenerated.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the anim
 * resource of the same name.
 */
public final class AppAnimations {
    public static final int push_down_in = R.anim.push_down_in;
    public static final int push_up_out = R.anim.push_up_out;
}
