/*
 * Declares how a profile picture record is stored and observed by user id.
 */
package com.bramelia.android.profile;

import androidx.lifecycle.LiveData;

import com.bramelia.android.profile.model.ProfilePictureResponse;

public interface ProfilePictureDao {
    void insertProfilePicture(ProfilePictureResponse response);

    LiveData<ProfilePictureResponse> observeProfilePicture(int uid);
}
