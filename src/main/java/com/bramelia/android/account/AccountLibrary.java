package com.bramelia.android.account;

/**
 * Class representing a library that an {@link Account} belongs to.
 *
 */
public class AccountLibrary {

    // Construction ///////////

    public AccountLibrary(String libraryId, String name, String url) {}
}
