/*
 * OPF meta attribute whose value EpubBook matches against rendition property names.
 */
package com.bramelia.android.reader.Models;

public class Attribute {

    public String value;

    public Attribute(String key, String value) {
        this.value = value;
    }
}
