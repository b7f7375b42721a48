package com.bramelia.android.profile;

import android.util.Log;

import com.bramelia.android.profile.model.ProfileResponse;

import java.util.Date;

import n.d_2;
import n.f_2;

/**
 * Takes the profile fetch result and writes successful responses into the local profile table.
 */
class ProfileNetworkCallback implements f_2<ProfileResponse> {
    final ProfileRepository repository;

    ProfileNetworkCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public void a(d_2<ProfileResponse> call, n.t<ProfileResponse> response) {
        // The save runs on the repository's executor instead of the thread that delivered the
        // response.
        repository.executor.execute(() -> {
            String message;
            if (response.d()) {
                Log.d("ProfileRepository", "Successfully fetched profile from network!");
                ProfileResponse userProfile = response.a();
                // The row is stamped with the save time, so profileForDate treats it as fresh only
                // for dates earlier than this moment.
                userProfile.setLastRefresh(new Date());
                repository.profileDao.saveProfile(userProfile);
                message = "Saved new profile data to DB!";
            } else {
                message = "Fetching was unsuccessful! error code " + response.b();
            }
            Log.d("ProfileRepository", message);
        });
    }

    @Override
    public void a(d_2<ProfileResponse> call, Throwable t) {
        // A failed fetch is only logged and nothing is written, so any cached profile stays as it
        // was.
        Log.d("ProfileRespository", "Fetching profile from network failed! " + t);
    }
}
