/*
 * Retrofit API that fetches the full list of states with a GET.
 */
package com.bramelia.android.textbook.api.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import com.bramelia.android.textbook.api.model.State;

public interface StateService {
    @GET("states")
    Call<List<State>> getStates();
}
