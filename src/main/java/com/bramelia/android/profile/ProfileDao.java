/*
 * Declares the profile cache calls: store a ProfileResponse, fetch one by user id and date, and
 * observe a user's row as LiveData.
 */
package com.bramelia.android.profile;

import androidx.lifecycle.LiveData;

import com.bramelia.android.profile.model.ProfileResponse;

import java.util.Date;

/**
 * Saves and reads one profile row per user id.
 */
public interface ProfileDao {
    void saveProfile(ProfileResponse profileResponse);

    ProfileResponse profileForDate(int uid, Date date);

    LiveData<ProfileResponse> liveProfile(int uid);
}
