/*
 * Robolectric tests of the three-step RegistrationActivity: an account step (email, password,
 * confirm), a personal step (full name, contact, IC) and a school step whose choices come from the
 * server. Helpers type into the fields, read a layout's error only while its errors are on, and
 * press the stepper's forward button. atSchoolStep fills and passes the first two steps, then
 * waits until the school spinner, state and school id are all set before a test presses Complete.
 * Permissions are granted in setUp before any activity is built.
 */
package com.bramelia.android.login;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bramelia.android.IdResources;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.register.view.activity.RegistrationActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 15: the stepped school registration. LoginActivity.newUser opens RegistrationActivity only where
 * app_name is "KPM", which this build's is not, so the tests start RegistrationActivity as newUser would.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        startServer();
        // Storage and fine location are granted up front, so the activity runs as if the user had
        // already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private RegistrationActivity open() {
        // Uses the same explicit intent the login screen's newUser would send, with no extras.
        return Robolectric.buildActivity(RegistrationActivity.class, new Intent(app, RegistrationActivity.class)).setup().get();
    }

    private static void type(RegistrationActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(RegistrationActivity a, int layoutId) {
        TextInputLayout layout = a.findViewById(layoutId);
        // Null means the field passes; a layout with errors switched off counts as passing,
        // whatever text getError still returns.
        return layout.isErrorEnabled() ? layout.getError() : null;
    }

    /** The stepper's Next or Complete button. */
    private static void next(RegistrationActivity a) {
        ViewGroup stepper = a.getStepperLayout();
        // Relies on layout order: the button bar is the stepper's last child, and its second child
        // is the forward button, Next or Complete on the last step.
        ViewGroup buttons = (ViewGroup) stepper.getChildAt(stepper.getChildCount() - 1);
        ((Button) buttons.getChildAt(1)).performClick();
        idle();
    }

    private static boolean shows(View view, String text) {
        // Walks the whole view tree and matches the exact text, so a message with extra words
        // around it is not found.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)) != null;
    }

    /** The first two steps filled in and passed; the school step's state and school chosen. */
    private RegistrationActivity atSchoolStep(String email) throws InterruptedException {
        RegistrationActivity a = open();
        // Both password fields get the same valid text, so step one passes on the first Next.
        type(a, IdResources.login_newuser_edittext_email, email);
        type(a, IdResources.login_newuser_edittext_password, "aina1234");
        type(a, IdResources.login_newuser_edittext_password_confirm, "aina1234");
        next(a);
        type(a, IdResources.login_newuser_edittext_fullname, "Nur Aina");
        type(a, IdResources.login_newuser_edittext_contact, "0123456709");
        type(a, IdResources.login_newuser_edittext_ic, "900101015555");
        next(a);
        // The spinner is filled only after the school step opens and the server answers.
        Spinner schools = a.findViewById(IdResources.register_school_spinner);
        // The state list may come after the schools; the form needs both.
        waitFor(() -> schools.getSelectedItem() != null && a.getState() != null && a.getSchoolId() != null);
        return a;
    }

    @Test
    public void registrationThroughTheThreeStepsSignsTheNewUserIn() throws Exception {
        RegistrationActivity a = atSchoolStep("aina@mail.example");
        // Positions count from zero, so 2 is the third, school, step.
        assertEquals(2, a.getStepperLayout().getCurrentStepPosition());
        // The selected school name comes from the list the server sent for the chosen state.
        assertEquals("Hill Town Primary School", ((Spinner) a.findViewById(IdResources.register_school_spinner)).getSelectedItem().toString());

        // On the last step the forward button is Complete and sends the registration.
        next(a);
        // The sign-in that follows may start home before the looper has shown the message.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null && shows(a.getWindow().getDecorView(), "Registration Successful!"));
        Intent home = shadowOf(a).getNextStartedActivity();
        // A successful registration signs the user in and starts the home, with the new account in
        // the intent.
        assertEquals(BooklistActivity.class.getName(), home.getComponent().getClassName());
        Account signedIn = accountOf(home);
        // The account's display name is the email typed in step one.
        assertEquals("aina@mail.example", signedIn.displayName);
        // The account JSON keeps the full name in the field "city".
        assertEquals("Nur Aina", Account.getAccount(app, signedIn.username).fullName);
    }

    @Test
    public void emailInUseIsShownAndNoOneIsSignedIn() throws Exception {
        // This email is one the server already holds, so the final submit is refused.
        RegistrationActivity a = atSchoolStep("alice@mail.example");
        next(a);
        waitFor(() -> shows(a.getWindow().getDecorView(), "Email already in use!"));
        // A refusal must leave no signed-in account and start no activity.
        assertNull(Account.getSignedIn(app));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aStepWithABadOrEmptyFieldStaysWithItsError() {
        RegistrationActivity a = open();
        // Next with every field empty must not leave step 0.
        next(a);
        assertEquals(0, a.getStepperLayout().getCurrentStepPosition());

        // Checks run as the text changes, so each error shows without pressing Next.
        type(a, IdResources.login_newuser_edittext_email, "aina@");
        assertEquals("Not a valid email", error(a, IdResources.register_email_textinputlayout));
        type(a, IdResources.login_newuser_edittext_email, "");
        // An emptied field gives the required message instead of the format one.
        assertEquals("Required!", error(a, IdResources.register_email_textinputlayout));
        type(a, IdResources.login_newuser_edittext_email, "aina@mail.example");
        assertNull(error(a, IdResources.register_email_textinputlayout));
        type(a, IdResources.login_newuser_edittext_password, "abc");
        // "abc" is 3 characters, one short of the 4-character minimum.
        assertEquals("Must be between 4 and 20 characters!", error(a, IdResources.register_password_textinputlayout));
        type(a, IdResources.login_newuser_edittext_password, "aina1234");
        type(a, IdResources.login_newuser_edittext_password_confirm, "aina1235");
        assertEquals("Passwords does not match!", error(a, IdResources.register_confirm_password_textinputlayout));
        // A mismatched confirmation blocks Next even though the email and password now pass.
        next(a);
        assertEquals(0, a.getStepperLayout().getCurrentStepPosition());
        type(a, IdResources.login_newuser_edittext_password_confirm, "aina1234");
        assertNull(error(a, IdResources.register_confirm_password_textinputlayout));
        next(a);
        assertEquals(1, a.getStepperLayout().getCurrentStepPosition());

        // "Ann" is 3 characters, one short of the 4-character minimum.
        type(a, IdResources.login_newuser_edittext_fullname, "Ann");
        assertEquals("Must be between 4 and 70 characters!", error(a, IdResources.register_fullname_textinputlayout));
        type(a, IdResources.login_newuser_edittext_contact, "12ab");
        assertEquals("Not a valid mobile number", error(a, IdResources.register_phone_textinputlayout));
        // A non-digit is refused before the length or form of the IC is judged.
        type(a, IdResources.login_newuser_edittext_ic, "90010101555x");
        assertEquals("Only digits are allowed", error(a, IdResources.register_ic_textinputlayout));
        // Ten digits are refused as not a valid IC, while the twelve-digit value used elsewhere
        // passes.
        type(a, IdResources.login_newuser_edittext_ic, "9001010155");
        assertEquals("Not a valid IC", error(a, IdResources.register_ic_textinputlayout));
        type(a, IdResources.login_newuser_edittext_fullname, "Nur Aina");
        type(a, IdResources.login_newuser_edittext_contact, "0123456709");
        // With the IC still invalid, the step stays at 1 though the other two fields are now
        // fixed.
        next(a);
        assertEquals(1, a.getStepperLayout().getCurrentStepPosition());
        type(a, IdResources.login_newuser_edittext_ic, "900101015555");
        next(a);
        assertEquals(2, a.getStepperLayout().getCurrentStepPosition());
    }
}
