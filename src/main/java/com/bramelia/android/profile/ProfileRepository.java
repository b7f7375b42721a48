/*
 * Serves a user's profile and profile picture as LiveData read from a local database, and
 * refreshes them from the network in the background. Each public read first schedules a refresh
 * and then returns the DAO's LiveData at once, so callers hold it before any network reply
 * arrives. Work goes through one single-thread executor, so database queries and inserts run in
 * submission order off the caller's thread. ProfileCallback and the upload callback reuse this
 * executor and the picture DAO. Uploads enqueue directly and store the server's reply in the same
 * way.
 */
package com.bramelia.android.profile;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.bramelia.android.network.RetrofitClient;
import com.bramelia.android.profile.model.ProfilePictureResponse;
import com.bramelia.android.profile.model.ProfileResponse;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Callback;

class ProfileRepository {
    /**
     * These fields are package-private so that ProfileCallback can write to the picture DAO and
     * schedule its work on the same executor.
     */
    final ProfileDao profileDao;
    final ProfilePictureDao pictureDao;
    final Executor executor;
    private final ProfileApi profileApi;

    ProfileRepository(Application application) {
        ProfileDatabase profileDatabase = ProfileDatabase.getInstance(application);
        profileDao = profileDatabase.profileDao();
        pictureDao = profileDatabase.profilePictureDao();
        // With one thread, tasks never overlap: a freshness check and a later insert run one after
        // the other, in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        profileApi = RetrofitClient.getRetrofit().create(ProfileApi.class);

    }

    /**
     * Returns a new date three minutes earlier and leaves the argument unchanged. Calendar carries
     * across boundaries, so 00:01 becomes 23:58 of the previous day.
     */
    private Date minusThreeMinutes(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, -3);
        return calendar.getTime();
    }

    /**
     * Requests the picture on every call, with no freshness check. The reply goes to
     * ProfileCallback, which stores it.
     */
    private void fetchProfilePicture(String loginKey) {
        executor.execute(() -> {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("api_signature", "YOUR_API_SIGNATURE");
            builder.addFormDataPart("login_key", loginKey);
            MultipartBody body = builder.build();
            profileApi.getProfilePhoto(body).enqueue(new ProfileCallback(this));
        });
    }

    /**
     * Builds the cutoff from the current time (12:00:00 gives 11:57:00) and asks the DAO for this
     * user's row against that cutoff. The profile is requested again only when no row comes back.
     */
    private void refreshIfStale(int userId, String loginKey) {
        executor.execute(() -> {
            // skip the network call while the cached profile is up to date
            boolean profileExists = profileDao.profileForDate(userId, minusThreeMinutes(new Date())) != null;
            if (!profileExists) {
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                builder.addFormDataPart("api_signature", "YOUR_API_SIGNATURE");
                builder.addFormDataPart("login_key", loginKey);
                MultipartBody body = builder.build();
                // The reply is handled by a ProfileNetworkCallback bound to this repository.
                profileApi.getUserProfile(body).enqueue(new ProfileNetworkCallback(this));
            } else {
                Log.d("ProfileRepository", "NOT fetching from network, DB is up-to-date");
            }
        });
    }

    /**
     * The refresh is only scheduled here, and the check runs later on the executor. The returned
     * LiveData therefore comes straight from the DAO, before any refresh has finished.
     */
    LiveData<ProfileResponse> getProfile(int userId, String loginKey) {
        refreshIfStale(userId, loginKey);
        return profileDao.liveProfile(userId);
    }

    /**
     * Unlike the other requests, these parts are built on the caller's thread, and only enqueue is
     * asynchronous. The file part is sent under the form name photo_file with the file's own name.
     * OkHttp reads the file only when it writes the request body.
     */
    void uploadPhoto(File imageFile, String loginKey) {
        RequestBody loginKeyRequestBody = RequestBody.create(okhttp3.MediaType.parse("multipart.form-data"), loginKey);
        RequestBody apiSignatureRequestBody = RequestBody.create(okhttp3.MediaType.parse("multipart.form-data"), "YOUR_API_SIGNATURE");
        MultipartBody.Part bodyPart = MultipartBody.Part.createFormData(
                "photo_file",
                imageFile.getName(),
                RequestBody.create(okhttp3.MediaType.parse("image/*"), imageFile));
        retrofit2.Call<ProfilePictureResponse> postCall = profileApi.uploadProfilePhoto(
                loginKeyRequestBody,
                apiSignatureRequestBody,
                bodyPart
        );
        postCall.enqueue(new Callback<ProfilePictureResponse>() {
            @Override
            public void onResponse(retrofit2.Call<ProfilePictureResponse> call,
                                   final retrofit2.Response<ProfilePictureResponse> response) {
                // On success this matches ProfileCallback. A failed response additionally has its
                // error body read and logged.
                executor.execute(() -> {
                    if (response.isSuccessful()) {
                        Log.d("ProfileRepository", "onResponse: Successful" + response.body().toString());
                        pictureDao.insertProfilePicture(response.body());
                    } else {
                        // On an unsuccessful response body() is null, so this line logs the status
                        // message followed by null.
                        Log.d("ProfileRepository", "onResponse: Unsuccessful " + response.message() + " " + response.body());
                        try {
                            // string() reads and closes the error body and may throw IOException,
                            // which is caught and logged instead.
                            Log.d("ProfileRepository", "onResponse: Error" + response.errorBody().string());
                        } catch (IOException e) {
                            Log.d("ProfileRepository", "onResponse: Error" + e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onFailure(retrofit2.Call<ProfilePictureResponse> call, Throwable t) {
                // Network or conversion failures are only logged, and nothing is written.
                Log.d("ProfileRepository", "onFailure:" + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Always triggers a fetch, then returns the DAO's LiveData for this user id.
     */
    LiveData<ProfilePictureResponse> getProfilePicture(int userId, String loginKey) {
        fetchProfilePicture(loginKey);
        return pictureDao.observeProfilePicture(userId);
    }
}
