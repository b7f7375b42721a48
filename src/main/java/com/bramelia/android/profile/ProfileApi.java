package com.bramelia.android.profile;

import com.bramelia.android.profile.model.ProfilePictureResponse;
import com.bramelia.android.profile.model.ProfileResponse;

import k.b0;

import n.a0.a;
import n.a0.j_2;
import n.d_2;

/**
 * The upload takes login_key, api_signature and the photo as three separate parameters. The other
 * two endpoints each take a single body.
 */
public interface ProfileApi {

    @n.a0.m_2("user_profile")
    d_2<ProfileResponse> getUserProfile(@a b0 account);

    @j_2
    @n.a0.m_2("users/photo/upload")
    d_2<ProfilePictureResponse> uploadProfilePhoto(@n.a0.o("login_key") b0 loginKey,
                                                   @n.a0.o("api_signature") b0 apiSignature,
                                                   @n.a0.o k.w.c_2 photo);

    @n.a0.m_2("users/photo")
    d_2<ProfilePictureResponse> getProfilePhoto(@a b0 account);

}
