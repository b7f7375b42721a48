/*
 * Lazily builds one Retrofit instance with a Gson converter and a plain OkHttp client, and hands
 * it out for creating TokenApi and ProfileApi.
 */
package com.bramelia.android.network;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Built on the first call and shared afterwards; getRetrofit is synchronized, so two threads
     * cannot build two instances.
     */
    private static Retrofit retrofit = null;

    public static synchronized Retrofit getRetrofit() {
        // The base URL ends with a slash so the relative paths of TokenApi and ProfileApi resolve
        // under api/.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                .baseUrl("https://api.ebookhub.example/index.php/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().build())
                .build();
        }

        return retrofit;
    }
}
