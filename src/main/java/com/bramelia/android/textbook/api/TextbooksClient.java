/*
 * Lazily builds and caches a Retrofit instance for a second base URL, with a default OkHttp client
 * and a Gson converter; relative service paths resolve against that base.
 */
package com.bramelia.android.textbook.api;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TextbooksClient {

    private static Retrofit retrofit = null;

    /**
     * Later calls return the cached instance, so the builder runs only once.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://api.readerapp.example/index.php/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build());
            retrofit = builder.build();
        }

        return retrofit;
    }
}
