package com.bramelia.android.textbook.api;

public interface RegistrationForm {

    /**
     * Get User input
     */

    void setUsername(String username);

    void setPassword(String password);

    void setConfirmPassword(String password);

    /**
     * Personal Information
     */

    void setIc(String ic);

    /**
     * Contact, IC, state, school and email have both a setter and a getter. District, city, token
     * and role are read-only here.
     */
    String getContact();

    String getIc();

    void setEmail(String email);

    void setContact(String contact);

    void setState(String state);

    String getState();

    String getSchool();

    void setSchool(String school);

    String getEmail();

    String getDistrict();

    String getCity();

    String getToken();

    String getRole();
}
