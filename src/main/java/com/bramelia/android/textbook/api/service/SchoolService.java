/*
 * Retrofit API that posts a SchoolQuery, serialized by Gson, to the search endpoint and reads back
 * a list of School.
 */
package com.bramelia.android.textbook.api.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import com.bramelia.android.textbook.api.model.School;
import com.bramelia.android.textbook.api.model.SchoolQuery;

public interface SchoolService {

    @POST("schools/search")
    Call<List<School>> searchSchools(@Body SchoolQuery query);
}
