package com.bramelia.android.profile;

import android.util.Log;

import com.bramelia.android.profile.model.ProfilePictureResponse;

import n.f_2;

/**
 * Handles the result of the picture fetch. The database insert runs on the repository's
 * single-thread executor, so it never runs on the thread that delivers the result.
 */
class ProfileCallback implements f_2<ProfilePictureResponse> {
    final ProfileRepository repository;

    ProfileCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public void a(n.d_2<ProfilePictureResponse> call, Throwable t) {
        Log.d("ProfileRepository", "onFailure: " + t);
    }

    @Override
    public void a(n.d_2<ProfilePictureResponse> call, final n.t<ProfilePictureResponse> response) {
        repository.executor.execute(() -> {
            if (response.d()) {
                Log.d("ProfileRepository", "onResponse: Successful" + response.a().toString());
                repository.progressDao.insertProfilePicture(response.a());
            } else {
                Log.d("ProfileRepository", "onResponse: unsuccessful" + response.b());
            }
        });
    }
}
