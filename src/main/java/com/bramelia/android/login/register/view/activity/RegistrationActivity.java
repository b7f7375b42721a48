/*
 * Multi-step registration screen built on the stepstone StepperLayout, whose pager adapter is
 * given this activity. The activity holds the values that the steps collect through its setters
 * and hands them back through its getters. The fields are written to the instance-state Bundle
 * under fixed keys and read back in onCreate, so they survive recreation. The stepper callbacks
 * only show toasts or do nothing.
 */
package com.bramelia.android.login.register.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.textbook.registration.RegistrationPagerAdapter;
import com.bramelia.android.textbook.api.RegistrationForm;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

public class RegistrationActivity extends AppCompatActivity implements StepperLayout.StepperListener, RegistrationForm {
    private StepperLayout stepperLayout;
    private String username;
    private String email;
    private String password;
    private String deviceId;
    private String fullName;
    private String icNumber;
    private String state;
    private String city;
    private String school;
    private String phoneNumber;

    public void onError(VerificationError error) {
        // Shows the failing step's verification message in a short toast.
        Toast.makeText(this, "onError! -> " + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    public void onStepSelected(int newStepPosition) {
    }

    public void onReturn() {
    }

    public void onCompleted(View completeButton) {
        Toast.makeText(this, "onCompleted!", Toast.LENGTH_SHORT).show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only on recreation; on a first start every field stays null until a setter
        // runs. The values are read back before the adapter is created below.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("USERNAME");
            email = savedInstanceState.getString("EMAIL");
            password = savedInstanceState.getString("PASSWORD");
            deviceId = savedInstanceState.getString("DEVICE_ID");
            fullName = savedInstanceState.getString("FULLNAME");
            icNumber = savedInstanceState.getString("IC_NO");
            state = savedInstanceState.getString("STATE");
            city = savedInstanceState.getString("CITY");
            school = savedInstanceState.getString("SCHOOL");
            phoneNumber = savedInstanceState.getString("PHONE_NO");
        }

        this.setContentView(LayoutIds.activity_registration);
        this.stepperLayout = this.findViewById(IdResources.stepperLayout);
        this.stepperLayout.setAdapter(new RegistrationPagerAdapter(this.getSupportFragmentManager(), this));
        this.stepperLayout.setListener(this);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read in onCreate; a mismatched key comes back as null without
        // any error.
        outState.putString("USERNAME", username);
        outState.putString("EMAIL", email);
        outState.putString("PASSWORD", password);
        outState.putString("DEVICE_ID", deviceId);
        outState.putString("FULLNAME", fullName);
        outState.putString("IC_NO", icNumber);
        outState.putString("STATE", state);
        outState.putString("CITY", city);
        outState.putString("SCHOOL", school);
        outState.putString("PHONE_NO", phoneNumber);
        super.onSaveInstanceState(outState);
    }

    public StepperLayout getStepperLayout() {
        return stepperLayout;
    }

    public void setUsername(String value) {
        username = value;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String value) {
        password = value;
    }

    public String getPassword() {
        return password;
    }

    public void setConfirmPassword(String value) {
    }

    /**
     * getContact and setContact use phoneNumber, saved under PHONE_NO; getIc and setIc use
     * icNumber, saved under IC_NO.
     */
    public String getContact() {
        return phoneNumber;
    }

    public void setContact(String value) {
        phoneNumber = value;
    }

    public String getIc() {
        return icNumber;
    }

    public void setIc(String value) {
        icNumber = value;
    }

    public void setFullname(String value) {
        fullName = value;
    }

    public String getFullname() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        email = value;
    }

    public void setState(String value) {
        state = value;
    }

    /**
     * setStateId writes the same field as setState, so whichever runs last decides the value;
     * setSchoolId and setSchool share school the same way.
     */
    public void setStateId(String value) {
        state = value;
    }

    public String getState() {
        return state;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String value) {
        school = value;
    }

    /**
     * Returns the same value as getSchool.
     */
    public String getSchoolId() {
        return school;
    }

    public void setSchoolId(String value) {
        school = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        city = value;
    }

    public String getDistrict() {
        return null;
    }

    /**
     * Returns deviceId, which this class assigns only when restoring from the saved Bundle.
     */
    public String getToken() {
        return deviceId;
    }

    public String getRole() {
        return null;
    }
}
