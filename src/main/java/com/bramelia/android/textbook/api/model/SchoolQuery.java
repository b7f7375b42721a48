/*
 * Request body for the school search; Gson writes each field under its serialized name, such as
 * searchTerm as "tearm" and district as "ppd".
 */
package com.bramelia.android.textbook.api.model;

import com.google.gson.annotations.SerializedName;

public class SchoolQuery {

    @SerializedName("tearm")
    private String searchTerm;

    @SerializedName("city")
    private Integer city;

    @SerializedName("state")
    private Integer state;

    /**
     * A primitive int, so it is always written, as 0 when not given, while null Integer fields are
     * left out by a default Gson.
     */
    @SerializedName("ppd")
    private int district;

    @SerializedName("perpage")
    private Integer limit;

    public SchoolQuery(String searchTerm, Integer city, Integer state, int district, Integer limit) {
        this.searchTerm = searchTerm;
        this.city = city;
        this.state = state;
        this.district = district;
        this.limit = limit;
    }

    /**
     * Readable text only; Gson ignores this method when writing the body.
     */
    @Override
    public String toString() {
        return "SchoolQuery{" +
            "searchTerm='" + searchTerm + '\'' +
            ", city=" + city +
            ", state=" + state +
            ", district=" + district +
            ", limit=" + limit +
            '}';
    }
}
