/*
 * Handles the reply to a profile-photo request. On success the decoded ProfilePictureResponse is
 * written through the repository's picture DAO on the repository's executor, and any other outcome
 * is only logged.
 */
package com.bramelia.android.profile;

import android.util.Log;

import com.bramelia.android.profile.model.ProfilePictureResponse;

import retrofit2.Callback;

class ProfileCallback implements Callback<ProfilePictureResponse> {
    final ProfileRepository repository;

    ProfileCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onFailure(retrofit2.Call<ProfilePictureResponse> call, Throwable t) {
        Log.d("ProfileRepository", "onFailure: " + t);
    }

    @Override
    public void onResponse(retrofit2.Call<ProfilePictureResponse> call, final retrofit2.Response<ProfilePictureResponse> response) {
        // The insert is moved onto the repository's single background thread instead of running on
        // the thread that delivers Retrofit callbacks.
        repository.executor.execute(() -> {
            if (response.isSuccessful()) {
                Log.d("ProfileRepository", "onResponse: Successful" + response.body().toString());
                repository.pictureDao.insertProfilePicture(response.body());
            } else {
                // HTTP errors such as 404 are logged by status code, and nothing is stored.
                Log.d("ProfileRepository", "onResponse: unsuccessful" + response.code());
            }
        });
    }
}
