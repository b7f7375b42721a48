/*
 * Retrofit API that posts a prebuilt JSON request body to register and accepts any JSON reply as
 * an Object.
 */
package com.bramelia.android.textbook.api.service;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RegisterService {

    @Headers({"Accept: application/json"})
    @POST("register")
    Call<Object> registerAccount(@Body RequestBody json);

}
