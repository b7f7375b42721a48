/*
 * Gson-mapped city with a numeric id and a name, filled only by deserialization since it has no
 * setters.
 */
package com.bramelia.android.textbook.api.model;

import com.google.gson.annotations.SerializedName;

public class City {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
