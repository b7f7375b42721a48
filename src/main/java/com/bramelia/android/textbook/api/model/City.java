package com.bramelia.android.textbook.api.model;

public class City {

    public int getId() {
        throw null;
    }
}
