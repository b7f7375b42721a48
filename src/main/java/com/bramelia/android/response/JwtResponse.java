/*
 * Gson model holding the string from the JSON "token" field; toString prints it inside single
 * quotes.
 */
package com.bramelia.android.response;

import com.google.gson.annotations.SerializedName;

public class JwtResponse {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "JwtResponse{" +
                "token='" + token + '\'' +
                '}';
    }

}
