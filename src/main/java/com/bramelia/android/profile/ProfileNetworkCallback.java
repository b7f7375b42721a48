/*
 * Receives the profile download result. A successful body is stamped with the current time and
 * written to the local profile store on the repository's executor, keeping the database write off
 * the thread that Retrofit uses for callbacks. An error status or a failed call is only logged and
 * leaves the stored profile unchanged.
 */
package com.bramelia.android.profile;

import android.util.Log;

import com.bramelia.android.profile.model.ProfileResponse;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;

class ProfileNetworkCallback implements Callback<ProfileResponse> {
    final ProfileRepository repository;

    ProfileNetworkCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onResponse(Call<ProfileResponse> call, retrofit2.Response<ProfileResponse> response) {
        repository.executor.execute(() -> {
            String message;
            if (response.isSuccessful()) {
                Log.d("ProfileRepository", "Successfully fetched profile from network!");
                ProfileResponse userProfile = response.body();
                // Stamping the refresh time lets profileForDate treat this row as fresh.
                userProfile.setLastRefresh(new Date());
                repository.profileDao.saveProfile(userProfile);
                message = "Saved new profile data to DB!";
            } else {
                message = "Fetching was unsuccessful! error code " + response.code();
            }
            Log.d("ProfileRepository", message);
        });
    }

    @Override
    public void onFailure(Call<ProfileResponse> call, Throwable t) {
        Log.d("ProfileRespository", "Fetching profile from network failed! " + t);
    }
}
