/*
 * Holds the photo reply that Gson decodes and the repository stores in the database. userId also
 * serves as the row key through getId and setId, so the user_id in the reply decides which row is
 * written.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class ProfilePictureResponse {
    @SerializedName("user_id")
    private int userId;

    @SerializedName("photo")
    private String photo;

    /**
     * status and error are kept as plain strings, and nothing here interprets them.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("error")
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

    /**
     * The database row's key is the user's id, so getId and setId read and write userId.
     */
    public int getId() {
        return userId;
    }

    public void setId(int id) {
        this.userId = id;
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

    /**
     * Prints all four fields. A key missing from the reply shows as null, or as 0 for userId.
     */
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
