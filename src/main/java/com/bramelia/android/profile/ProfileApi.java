/*
 * Declares the three profile endpoints that Retrofit turns into HTTP calls. Each method returns a
 * Call that has not been run yet, and the repository enqueues it. Paths are relative and resolve
 * against the base URL of the Retrofit instance that creates this interface.
 */
package com.bramelia.android.profile;

import com.bramelia.android.profile.model.ProfilePictureResponse;
import com.bramelia.android.profile.model.ProfileResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ProfileApi {

    /**
     * The caller builds the whole form body itself, so any RequestBody, including a MultipartBody,
     * is sent as given.
     */
    @POST("user_profile")
    Call<ProfileResponse> getUserProfile(@Body RequestBody account);

    /**
     * Retrofit assembles the multipart body from the three parts. The two text parts take their
     * names from the annotations, while the photo part carries its own name.
     */
    @Multipart
    @POST("users/photo/upload")
    Call<ProfilePictureResponse> uploadProfilePhoto(@Part("login_key") RequestBody loginKey,
                                                   @Part("api_signature") RequestBody apiSignature,
                                                   @Part MultipartBody.Part photo);

    @POST("users/photo")
    Call<ProfilePictureResponse> getProfilePhoto(@Body RequestBody account);

}
