/*
 * Gson-mapped school holding an id, a name and its nested City object.
 */
package com.bramelia.android.textbook.api.model;

import com.bramelia.android.textbook.TitleCase;
import com.google.gson.annotations.SerializedName;

public class School {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("city")
    private City city;

    public City getCity() {
        return city;
    }

    public int getId() {
        return id;
    }

    /**
     * The label is the name in title case, so "CENTRAL HIGH" shows as "Central High".
     */
    @Override
    public String toString() {
        return TitleCase.toTitleCase(name);
    }
}
