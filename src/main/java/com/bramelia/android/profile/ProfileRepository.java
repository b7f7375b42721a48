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

import k.b0;
import k.w;

import n.f_2;

/**
 * Every DAO query and insert issued here goes through one single-thread executor, so they run one
 * at a time and in submission order.
 */
class ProfileRepository {
    final ProfileDao profileDao;
    final ProfilePictureDao progressDao;
    final Executor executor;
    private final ProfileApi profileApi;

    ProfileRepository(Application application) {
        ProfileDatabase profileDatabase = ProfileDatabase.getInstance(application);
        profileDao = profileDatabase.profileDao();
        progressDao = profileDatabase.profilePictureDao();
        executor = Executors.newSingleThreadExecutor();
        profileApi = RetrofitClient.getRetrofit().a(ProfileApi.class);

    }

    /**
     * Shifts the time back three minutes, e.g. 10:05:00 gives 10:02:00. Calendar carries across
     * day boundaries, so 00:01 gives 23:58 of the previous day.
     */
    private Date minusThreeMinutes(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, -3);
        return calendar.getTime();
    }

    /**
     * Requests the picture every time it is called. Unlike the profile, there is no freshness
     * check. The result is stored by ProfileCallback.
     */
    private void fetchProfilePicture(String loginKey) {
        executor.execute(() -> {
            w.a builder = new w.a();
            builder.a(w.h);
            builder.a("api_signature", "YOUR_API_SIGNATURE");
            builder.a("login_key", loginKey);
            w body = builder.a();
            profileApi.getProfilePhoto(body).a(new ProfileCallback(this));
        });
    }

    /**
     * The network is used only when profileForDate finds nothing for the three-minute cutoff.
     * Otherwise observers keep the cached row.
     */
    private void refreshIfStale(int userId, String loginKey) {
        executor.execute(() -> {
            // skip the network call while the cached profile is up to date
            boolean profileExists = profileDao.profileForDate(userId, minusThreeMinutes(new Date())) != null;
            if (!profileExists) {
                w.a builder = new w.a();
                builder.a(w.h);
                builder.a("api_signature", "YOUR_API_SIGNATURE");
                builder.a("login_key", loginKey);
                w body = builder.a();
                profileApi.getUserProfile(body).a(new ProfileNetworkCallback(this));
            } else {
                Log.d("ProfileRepository", "NOT fetching from network, DB is up-to-date");
            }
        });
    }

    /**
     * Returns the database LiveData at once. The staleness check runs later on the executor, so
     * observers first see whatever is already cached.
     */
    LiveData<ProfileResponse> getProfile(int userId, String loginKey) {
        refreshIfStale(userId, loginKey);
        return profileDao.liveProfile(userId);
    }

    /**
     * The multipart request is built on the calling thread. Only the result handling moves to the
     * executor.
     */
    void uploadPhoto(File imageFile, String loginKey) {
        b0 loginKeyRequestBody = b0.a(loginKey, k.v.b("multipart.form-data"));
        b0 passwordRequestBody = b0.a("YOUR_API_SIGNATURE", k.v.b("multipart.form-data"));
        w.c_2 bodyPart = w.c_2.a(
                "photo_file",
                imageFile.getName(),
                b0.a(imageFile, k.v.b("image/*")));
        n.d_2<ProfilePictureResponse> postCall = profileApi.uploadProfilePhoto(
                loginKeyRequestBody,
                passwordRequestBody,
                bodyPart
        );
        postCall.a(new f_2<ProfilePictureResponse>() {
            @Override
            public void a(n.d_2<ProfilePictureResponse> call,
                                   final n.t<ProfilePictureResponse> response) {
                // The uploaded picture reaches the UI through getProfilePicture's LiveData,
                // because it is inserted here rather than returned.
                executor.execute(() -> {
                    if (response.d()) {
                        Log.d("ProfileRepository", "onResponse: Successful" + response.a().toString());
                        progressDao.insertProfilePicture(response.a());
                    } else {
                        Log.d("ProfileRepository", "onResponse: Unsuccessful " + response.e() + " " + response.a());
                        // Reading the error body can throw IOException. It is caught, so an
                        // unsuccessful upload is only logged.
                        try {
                            Log.d("ProfileRepository", "onResponse: Error" + response.c().string());
                        } catch (IOException e) {
                            Log.d("ProfileRepository", "onResponse: Error" + e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void a(n.d_2<ProfilePictureResponse> call, Throwable t) {
                Log.d("ProfileRepository", "onFailure:" + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Each call queues another network request before returning the observer.
     */
    LiveData<ProfilePictureResponse> getProfilePicture(int userId, String loginKey) {
        fetchProfilePicture(loginKey);
        return progressDao.observeProfilePicture(userId);
    }
}
