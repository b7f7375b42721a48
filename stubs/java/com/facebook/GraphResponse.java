package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the social sign-in SDK's GraphResponse: the answer of a Graph request.
 */
public class GraphResponse {

    private final JSONObject object;
    /**
     * The error is a plain message here, whereas the SDK keeps a FacebookRequestError.
     */
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error != null ? "error=" + error : object) + "}";
    }
}
