/*
 * One spine entry; idRef links a reading-order position to a manifest item's id.
 */
package com.bramelia.android.reader.Models;

public class SpineItem {

    public String idRef;

    public SpineItem(String idRef, String linear) {
        this.idRef = idRef;
    }
}
