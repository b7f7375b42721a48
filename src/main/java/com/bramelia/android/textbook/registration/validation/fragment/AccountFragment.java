/*
 * Collects the account step of a registration stepper: email, password and password confirmation.
 * onCreateView finds the input layouts and edit texts, attaches a RegistrationTextWatcher to each
 * field, and stores the layouts in a fixed order for checking. Before the stepper moves on,
 * verifyStep blocks while any layout has its error display enabled and focuses that field. Once
 * the step passes, onNextClicked copies the text into the host's RegistrationForm and advances.
 * The host is reached through context and callback, which are captured in onAttach, so onAttach
 * and onCreateView must both run before the step is verified or advanced.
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

public class AccountFragment extends Fragment implements com.stepstone.stepper.BlockingStep {

    /**
     * Only the first context passed to onAttach is kept; focusLayout uses it to reach the input
     * method service.
     */
    private Context context;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;

    private TextInputLayout confirmPasswordLayout;
    private EditText emailEditText;
    private EditText passwordEditText;

    private EditText confirmPasswordEditText;

    List<TextInputLayout> inputLayouts;

    /**
     * Set in onAttach only when the host context implements RegistrationForm; otherwise it stays
     * null.
     */
    RegistrationForm callback;

    private void focusLayout(TextInputLayout layout) {
        layout.requestFocus();

        //force the keyboard to open
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The password and confirmation watchers each also receive the other field's layout, while the
     * email watcher gets only its own.
     */
    private void attachWatchers() {
        emailEditText.addTextChangedListener(
                new RegistrationTextWatcher(emailEditText, emailLayout));
        passwordEditText.addTextChangedListener(
                new RegistrationTextWatcher(passwordEditText, passwordLayout, confirmPasswordLayout));
        confirmPasswordEditText.addTextChangedListener(
                new RegistrationTextWatcher(confirmPasswordEditText, confirmPasswordLayout, passwordLayout));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.account_fragment, container, false);
        emailLayout = (TextInputLayout) view.findViewById(IdResources.register_email_textinputlayout);
        passwordLayout = (TextInputLayout) view.findViewById(IdResources.register_password_textinputlayout);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(IdResources.register_confirm_password_textinputlayout);
        emailEditText = (EditText) view.findViewById(IdResources.login_newuser_edittext_email);
        passwordEditText = (EditText) view.findViewById(IdResources.login_newuser_edittext_password);
        confirmPasswordEditText = (EditText) view.findViewById(IdResources.login_newuser_edittext_password_confirm);

        // verifyStep() walks this list in order, so email gets focus before password, and password
        // before its confirmation. Build the list only after the lookups above. It is rebuilt with
        // the views on every onCreateView.
        inputLayouts = Arrays.asList(emailLayout, passwordLayout, confirmPasswordLayout);
        // Needs the edit texts found above; each newly created view gets its own new watchers.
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



    /**
     * Never calls goToPrevStep, so Back does not move the stepper away from this step.
     */
    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

    }

    // Stores the account data in the form, then lets the stepper continue
    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

        // The email text fills both username and email, and the password is read from the
        // confirmation field rather than the first password field.
        this.callback.setUsername(emailEditText.getText().toString());
        this.callback.setPassword(confirmPasswordEditText.getText().toString());
        this.callback.setEmail(emailEditText.getText().toString());

        callback.goToNextStep();
    }

    @Override
    public void onError(VerificationError error) {

    }

    // Focuses the first flagged layout and blocks the step; null lets it pass
    @Override
    public VerificationError verifyStep() {
        for (TextInputLayout layout : inputLayouts) {
            // A layout counts as failing while its error display is enabled, whatever its error
            // text; the loop stops at the first one, so only that layout is focused.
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
