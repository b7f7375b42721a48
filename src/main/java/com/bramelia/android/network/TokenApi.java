/*
 * Retrofit POST calls that send the given body unchanged, so callers build the multipart form
 * themselves; each returned Call does nothing until executed or enqueued.
 */
package com.bramelia.android.network;

import com.bramelia.android.response.JwtResponse;
import com.bramelia.android.response.StatusResponse;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Both take a multipart form with api_signature and login_key; the messaging token request adds
 * messaging_token.
 */
public interface TokenApi {

    @POST("messaging_token")
    Call<StatusResponse> requestMessagingToken(@Body RequestBody body);

    @POST("jwt")
    Call<JwtResponse> requestJwt(@Body RequestBody body);

}
