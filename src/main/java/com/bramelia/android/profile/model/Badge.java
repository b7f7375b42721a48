package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * Mapped from the badge object. Only icon and text have getters; slug and tip appear only in
 * toString.
 */
public class Badge {
    @c_2("slug")
    private String slug;

    @c_2("text")
    private String text;

    @c_2("tip")
    private String tip;

    @c_2("icon")
    private String icon;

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
