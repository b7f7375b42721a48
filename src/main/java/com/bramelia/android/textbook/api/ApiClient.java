/*
 * Builds one shared Retrofit instance on first use, with a default OkHttp client and a Gson
 * converter, and returns that same instance on later calls.
 */
package com.bramelia.android.textbook.api;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Null until getClient first runs.
     */
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://www.readerapp.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build());
            retrofit = builder.build();
        }

        return retrofit;
    }
}
