/*
 * Gson model exposing the JSON "status" field as a string, null when absent.
 */
package com.bramelia.android.response;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
