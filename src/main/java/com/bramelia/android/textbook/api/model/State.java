/*
 * Gson-mapped state with an id and a name; toString returns the name in title case, so "NORTH"
 * shows as "North".
 */
package com.bramelia.android.textbook.api.model;

import com.bramelia.android.textbook.TitleCase;
import com.google.gson.annotations.SerializedName;

public class State {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return TitleCase.toTitleCase(name);
    }
}
