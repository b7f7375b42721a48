/*
 * Retrofit API that fetches the districts of one state by putting the state id into the path.
 */
package com.bramelia.android.textbook.api.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import com.bramelia.android.textbook.api.model.District;

public interface DistrictService {

    @GET("ppd/{id}")
    Call<List<District>> getDistricts(@Path("id") int stateId);
}
