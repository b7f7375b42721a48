/*
 * Plain holder of one named option read from a display-options file; both fields are public and
 * mutable.
 */
package com.bramelia.android.reader.Models;

/**
 * One option of the iBooks display-options file: its name attribute and its text.
 */
public class DisplayOption {

    public String name, value;

    public DisplayOption(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
