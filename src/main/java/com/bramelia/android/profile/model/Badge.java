/*
 * Holds a profile badge as Gson decodes it from the badge object in the profile JSON.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class Badge {
    @SerializedName("slug")
    private String slug;

    @SerializedName("text")
    private String text;

    @SerializedName("tip")
    private String tip;

    @SerializedName("icon")
    private String icon;

    /**
     * Only icon and text have getters, so slug and tip are read only by toString.
     */
    public String getIcon(){
        return icon;
    }

    public String getText(){
        return text;
    }

    @Override
    public String toString(){
        return
                "Badge{" + "slug='" + slug + '\''   + ", text='" + text + '\''   + ", tip='" + tip + '\''   + ", icon='" + icon + '\''   + "}";
    }
}
