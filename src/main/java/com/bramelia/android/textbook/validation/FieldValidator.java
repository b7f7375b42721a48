/*
 * Checks the text of a TextInputLayout's edit text and shows or clears an error on that layout.
 * Each check reads the current text, sets a message through setError for the first rule that
 * fails, and turns error display off with setErrorEnabled(false) when all rules pass. The password
 * checks also read a second layout, so they need the two-layout constructor.
 */
package com.bramelia.android.textbook.validation;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

class FieldValidator {

    /**
     * Set only by the two-layout constructor and null otherwise.
     */
    private TextInputLayout confirmLayout;
    private TextInputLayout layout;

    FieldValidator(TextInputLayout layout) {
        this.layout = layout;
    }

    FieldValidator(TextInputLayout layout, TextInputLayout confirmLayout) {
        this.layout = layout;
        this.confirmLayout = confirmLayout;
    }

    /**
     * Both layouts must wrap an edit text. Checks run in this order: empty, then a length of 4 to
     * 20, then confirmLayout.isErrorEnabled(). When that is false, the mismatch error is set, but
     * errors are disabled again if both texts are equal.
     */
    void validatePasswordConfirm() {
        String password = this.layout.getEditText().getText().toString();
        String passwordConfirm = this.confirmLayout.getEditText().getText().toString();

        if (TextUtils.isEmpty(password)) {
            this.layout.setError("Required!");
        } else if (password.length() < 4 || password.length() > 20) {
            this.layout.setError("Must be between 4 and 20 characters!");
        } else {
            if (!this.confirmLayout.isErrorEnabled()) {
                this.layout.setError("Passwords does not match!");
                if (password.equals(passwordConfirm)) {
                    // setError has just switched error display back on, so this call hides the
                    // mismatch message again when both texts match.
                    this.layout.setErrorEnabled(false);
                }
                return;
            }
            this.layout.setErrorEnabled(false);
        }
    }

    void validateEmail() {
        String email = this.layout.getEditText().getText().toString();
        if (TextUtils.isEmpty(email)) {
            this.layout.setError("Required!");
        } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.layout.setErrorEnabled(false);
        } else {
            this.layout.setError("Not a valid email");
        }
    }

    void validateName() {
        String name = this.layout.getEditText().getText().toString();
        if (TextUtils.isEmpty(name)) {
            this.layout.setError("Required!");
        } else if (name.length() < 4 || name.length() > 70) {
            this.layout.setError("Must be between 4 and 70 characters!");
        } else {
            this.layout.setErrorEnabled(false);
        }
    }

    /**
     * Digits are checked before length, so "12ab" reports "Only digits are allowed" while "12345"
     * reports "Not a valid IC"; only a string of exactly 12 digits clears the error.
     */
    void validateIc() {
        String data = this.layout.getEditText().getText().toString();
        if (TextUtils.isEmpty(data)) {
            this.layout.setError("Required!");
        } else if (!data.matches("^\\d+$")) {
            this.layout.setError("Only digits are allowed");
        } else if (data.length() == 12) {
            this.layout.setErrorEnabled(false);
        } else {
            this.layout.setError("Not a valid IC");
        }
    }

    /**
     * Runs the same checks and messages as validatePasswordConfirm from the password field's side;
     * confirmLayout must be non-null because its text is read first.
     */
    void validatePassword() {
        String password = this.layout.getEditText().getText().toString();
        String passwordConfirm = this.confirmLayout.getEditText().getText().toString();
        if (TextUtils.isEmpty(password)) {
            this.layout.setError("Required!");
        } else if (password.length() < 4 || password.length() > 20) {
            this.layout.setError("Must be between 4 and 20 characters!");
        } else {
            if (!this.confirmLayout.isErrorEnabled()) {
                this.layout.setError("Passwords does not match!");
                if (password.equals(passwordConfirm)) {
                    this.layout.setErrorEnabled(false);
                }
                return;
            }
            this.layout.setErrorEnabled(false);
        }
    }

    /**
     * Length is tested first, so an 8-char string fails even if Patterns.PHONE would accept it; 9
     * to 18 chars that Patterns.PHONE matches clear the error.
     */
    void validatePhone() {
        String contact = this.layout.getEditText().getText().toString();
        if (TextUtils.isEmpty(contact)) {
            this.layout.setError("Required!");
        } else if (contact.length() < 9 || contact.length() > 18 || !Patterns.PHONE.matcher(contact).matches()) {
            this.layout.setError("Not a valid mobile number");
        } else {
            this.layout.setErrorEnabled(false);
        }
    }

    /**
     * Inclusive range of 8 to 20 chars: "user123" with 7 fails and "user1234" with 8 passes.
     */
    void validateUsername() {
        String username = this.layout.getEditText().getText().toString();
        if (TextUtils.isEmpty(username)) {
            this.layout.setError("Required!");
        } else if (username.length() < 8 || username.length() > 20) {
            this.layout.setError("Must be between 8 and 20 characters!");
        } else {
            this.layout.setErrorEnabled(false);
        }
    }
}
