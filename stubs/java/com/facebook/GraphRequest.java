package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the social sign-in SDK's GraphRequest. Only the "/me" request is made: it answers
 * with the requested fields (parameter "fields", default "id,name") that the current Profile
 * has, when that profile belongs to the request's access token; otherwise with no object. The
 * callback runs on the main thread.
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Nothing is sent over the network here, whereas the SDK sends the request to the Graph API
     * and returns its async task.
     */
    public void executeAsync() {
        JSONObject object = null;
        String error = null;
        Profile profile = Profile.getCurrentProfile();
        if (accessToken == null || profile == null || !profile.getId().equals(accessToken.getUserId())) {
            error = "An active access token must be used to query information about the current user.";
        } else {
            object = new JSONObject();
            String fields = parameters.getString("fields", "id,name");
            try {
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    String value = name.equals("id") ? profile.getId()
                            : name.equals("name") ? profile.getName()
                            : name.equals("email") ? profile.getEmail() : null;
                    if (value != null) {
                        object.put(name, value);
                    }
                }
            } catch (JSONException e) {
                object = null;
                error = e.toString();
            }
        }
        final JSONObject answer = object;
        final GraphResponse response = new GraphResponse(object, error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(answer, response);
                }
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
