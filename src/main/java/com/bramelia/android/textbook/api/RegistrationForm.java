package com.bramelia.android.textbook.api;

public interface RegistrationForm {

    /**
     * Get User input
     */

    void setUsername(String username);

    void setPassword(String password);

    void setConfirmPassword(String password);

    String getUsername();

    String getPassword();

    /**
     * Personal Information
     */

    void setIc(String ic);

    void setFullname(String fullname);

    String getFullname();

    /**
     * Contact, IC, state, school, city and email have both a setter and a getter. District, token
     * and role are read-only here.
     */
    String getContact();

    String getIc();

    void setEmail(String email);

    void setContact(String contact);

    void setState(String state);

    String getState();

    void setStateId(String stateId);

    String getSchool();

    void setSchool(String school);

    String getSchoolId();

    void setSchoolId(String schoolId);

    void setCity(String city);

    String getEmail();

    String getDistrict();

    String getCity();

    String getToken();

    String getRole();
}
