/*
 * Connects the profile screen to ProfileRepository: loadProfile asks it for the profile and
 * picture streams, the getters expose them, and uploadPicture passes a photo file straight
 * through. The repository is created once per view model.
 */
package com.bramelia.android.profile;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.bramelia.android.profile.model.ProfilePictureResponse;
import com.bramelia.android.profile.model.ProfileResponse;

import java.io.File;

/**
 * Holds the profile and photo LiveData of ProfileFragment. loadProfile must run before either
 * getter is observed.
 */
public class ProfileViewModel extends AndroidViewModel {
    private final ProfileRepository repository;
    private LiveData<ProfileResponse> profileData;
    private LiveData<ProfilePictureResponse> pictureData;

    public ProfileViewModel(Application application) {
        super(application);
        repository = new ProfileRepository(application);
    }

    /**
     * Each call replaces both LiveData objects, so observers attached to the earlier ones must
     * observe the new ones; before the first call both getters return null.
     */
    public void loadProfile(int userId, String loginKey) {
        profileData = repository.getProfile(userId, loginKey);
        pictureData = repository.getProfilePicture(userId, loginKey);
    }

    public LiveData<ProfileResponse> getProfileData() {
        return profileData;
    }

    public LiveData<ProfilePictureResponse> getPictureData() {
        return pictureData;
    }

    public void uploadPicture(File file, String loginKey) {
        repository.uploadPhoto(file, loginKey);
    }
}
