/*
 * Collects the personal step of the registration stepper: full name, phone contact and IC number.
 * onCreateView finds the three layouts and edit texts, attaches one RegistrationTextWatcher per
 * field, and stores the layouts in check order. verifyStep blocks the step and focuses the first
 * layout whose error display is enabled. When none is enabled, onNextClicked writes the three
 * texts into the host's RegistrationForm and moves on, while Back returns to the previous step.
 * The context and form callback come from onAttach, so onAttach must run before any button
 * handling.
 */
package com.bramelia.android.textbook.registration.validation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.textbook.api.RegistrationForm;
import com.bramelia.android.textbook.validation.RegistrationTextWatcher;
import com.google.android.material.textfield.TextInputLayout;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.util.Arrays;
import java.util.List;

public class PersonalFragment extends Fragment implements com.stepstone.stepper.BlockingStep {

    /**
     * Keeps only the first attached context; focusLayout uses it to get the input method service.
     */
    private Context context;
    private TextInputLayout fullNameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout icLayout;
    private EditText fullNameEditText;
    private EditText contactEditText;

    private EditText icEditText;

    List<TextInputLayout> inputLayouts;

    /**
     * Assigned in onAttach only when the host implements RegistrationForm, and stays null
     * otherwise.
     */
    RegistrationForm callback;

    private void focusLayout(TextInputLayout layout) {
        layout.requestFocus();

        //force the keyboard to open
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Unlike the account step, each watcher here is given only its own field's layout, so the
     * three fields are validated independently.
     */
    private void attachWatchers() {
        fullNameEditText.addTextChangedListener(
                new RegistrationTextWatcher(fullNameEditText, fullNameLayout));
        contactEditText.addTextChangedListener(
                new RegistrationTextWatcher(contactEditText, phoneLayout));
        icEditText.addTextChangedListener(
                new RegistrationTextWatcher(icEditText, icLayout));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.personal_fragment, container, false);
        fullNameLayout = (TextInputLayout) view.findViewById(IdResources.register_fullname_textinputlayout);
        phoneLayout = (TextInputLayout) view.findViewById(IdResources.register_phone_textinputlayout);
        icLayout = (TextInputLayout) view.findViewById(IdResources.register_ic_textinputlayout);
        fullNameEditText = (EditText) view.findViewById(IdResources.login_newuser_edittext_fullname);
        contactEditText = (EditText) view.findViewById(IdResources.login_newuser_edittext_contact);

        icEditText = (EditText) view.findViewById(IdResources.login_newuser_edittext_ic);

        // verifyStep() checks layouts in this order, so full name is focused first, then phone,
        // then IC. Build the list after the views are found.
        inputLayouts = Arrays.asList(fullNameLayout, phoneLayout, icLayout);
        // Must follow the lookups above; every recreated view gets fresh watchers.
        attachWatchers();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.context == null) {
            this.context = context;
        }

        if (context instanceof RegistrationForm)
            callback = (RegistrationForm) context;
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Back moves to the previous step without reading or storing any field.
        callback.goToPrevStep();
    }

    /**
     * Left empty because this step is finished with Next, not Complete.
     */
    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
    }

    // Stores the personal data in the form, then lets the stepper continue
    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        // The text of the phone layout's field is stored as the form's contact.
        this.callback.setFullname(fullNameEditText.getText().toString());
        this.callback.setContact(contactEditText.getText().toString());
        this.callback.setIc(icEditText.getText().toString());

        callback.goToNextStep();
    }

    @Override
    public void onError(VerificationError error) {

    }

    // Focuses the first flagged layout and blocks the step; null lets it pass
    @Override
    public VerificationError verifyStep() {
        for (TextInputLayout layout : inputLayouts) {
            // The first layout with its error display enabled is focused and blocks the step, so
            // later fields are not checked until it clears.
            if (layout.isErrorEnabled()) {
                focusLayout(layout);
                return new VerificationError("error");
            }
        }

        return null;
    }

    @Override
    public void onSelected() {

    }

}
