package com.facebook;

/**
 * Stand-in for the social sign-in SDK's Profile: the signed-in user. A test signs a user in with
 * Profile.setCurrentProfile(new Profile(id, name, email)); the stand-in also keeps the e-mail
 * here, which the Graph "/me" request answers with. With no current profile, sign-in is
 * cancelled.
 */
public final class Profile {

    private static Profile current;

    private final String id;
    private final String name;
    private final String email;

    /**
     * The SDK's Profile takes an id, first, middle, last and full name and a link, and has no
     * e-mail.
     */
    public Profile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }
}
