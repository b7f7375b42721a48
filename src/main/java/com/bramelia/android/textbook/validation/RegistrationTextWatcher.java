/*
 * Re-validates a registration field after every edit: the watched view's id selects which
 * FieldValidator check runs on the layout given at construction. Each constructor switches error
 * display on so that messages show from the first edit. Password and confirm fields need the
 * three-argument constructor, because those checks also read the second layout.
 */
package com.bramelia.android.textbook.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.bramelia.android.IdResources;
import com.google.android.material.textfield.TextInputLayout;

public class RegistrationTextWatcher implements TextWatcher {

    private FieldValidator validator;

    public RegistrationTextWatcher(View view, TextInputLayout layout) {
        this.view = view;
        this.validator = new FieldValidator(layout);
        layout.setErrorEnabled(true);
    }

    public RegistrationTextWatcher(View view, TextInputLayout layout, TextInputLayout confirmLayout) {
        this.view = view;
        this.validator = new FieldValidator(layout, confirmLayout);
        layout.setErrorEnabled(true);
    }

    /**
     * The view whose id picks the check; it is read for nothing else.
     */
    private View view;

    /**
     * Only afterTextChanged does work; the two earlier callbacks are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Ids are compared one by one, and a view whose id matches none of these runs no check.
        if (this.view.getId() == IdResources.login_newuser_edittext_username) {
            this.validator.validateUsername();
        } else if (this.view.getId() == IdResources.login_newuser_edittext_email) {
            this.validator.validateEmail();
        } else if (this.view.getId() == IdResources.login_newuser_edittext_password) {
            this.validator.validatePassword();
        } else if (this.view.getId() == IdResources.login_newuser_edittext_password_confirm) {
            this.validator.validatePasswordConfirm();
        } else if (this.view.getId() == IdResources.login_newuser_edittext_fullname) {
            this.validator.validateName();
        } else if (this.view.getId() == IdResources.login_newuser_edittext_contact) {
            this.validator.validatePhone();
        } else if (this.view.getId() == IdResources.login_newuser_edittext_ic) {
            this.validator.validateIc();
        }
    }
}
