/*
 * Gson-mapped district whose toString gives its display label.
 */
package com.bramelia.android.textbook.api.model;

import com.bramelia.android.textbook.TitleCase;
import com.google.gson.annotations.SerializedName;

public class District {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    /**
     * Strips a case-sensitive leading "PPD " or "PPW " and title-cases the rest, so "PPD NORTH
     * ZONE" becomes "North Zone"; other names come back unchanged.
     */
    @Override
    public String toString() {
        String label = name;
        if (label.startsWith("PPD ") || (label.startsWith("PPW "))) {
            return TitleCase.toTitleCase(label.substring(4));
        }
        return label;
    }
}
