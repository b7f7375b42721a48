package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * Body of both the photo fetch and the upload. The same object is inserted through
 * insertProfilePicture and read back by user id through observeProfilePicture.
 */
public class ProfilePictureResponse {
    @c_2("user_id")
    private int userId;

    @c_2("photo")
    private String photo;

    @c_2("status")
    private String status;

    @c_2("error")
    private String error;

    public String getError() {
        return error;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getUserId(){
        return userId;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public String getPhoto(){
        return photo;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    @Override
    public String toString(){
        return
                "ProfilePictureResponse{" +
                        "photo='" + photo + '\'' +
                        ", status='" + status + '\'' +
                        ", error='" + error + '\'' +
                        ", userId=" + userId +
                '}';
    }
}
