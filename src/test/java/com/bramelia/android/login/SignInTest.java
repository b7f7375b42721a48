/*
 * Robolectric tests of sign-in, sign-up, password recovery, language switching, logout and
 * deactivation through LoginActivity, NewUserActivity, PasswordRecoveryActivity and LoginHelper,
 * with StubServer as the server. Helpers fill a form, press its button and then poll: started
 * waits for the next activity launched, dialogAfter waits for a newer AlertDialog, and submit
 * returns the first field that shows an error. serverUnreachable sends https through a closed
 * local port, so any later request fails. tearDown clears that proxy and the static social
 * profile, and setUp starts the server, signs out of FirebaseAuth and grants permissions before
 * each test.
 */
package com.bramelia.android.login;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.IdResources;
import com.bramelia.android.R;
import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.StringIds;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.login.Activities.NewUserActivity;
import com.bramelia.android.login.Activities.PasswordRecoveryActivity;
import com.bramelia.android.login.Activities.sgeregActivity;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.HttpPostTask;
import com.bramelia.android.util.PreferenceUtils;
import com.facebook.Profile;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Issue 4: the sign-in jobs, through LoginActivity and LoginHelper against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        startServer();
        // The FirebaseAuth user outlives the activities, so it is signed out first; otherwise a
        // user left by an earlier test would satisfy the waits on getCurrentUser.
        FirebaseAuth.getInstance().signOut();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // System properties and the static current profile last for the whole JVM, so without
        // this, later tests would run offline or with a social profile set.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        Profile.setCurrentProfile(null);
    }

    @Test
    public void passwordSignInOpensHomeAndTheNextStartSkipsSignIn() throws Exception {
        // The login name is typed with capitals, and the stored display name below is expected in
        // lower case.
        Intent home = signIn(loginScreen(), "Reader.Alice", "alice1234");

        assertEquals(BooklistActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("1001", accountOf(home).username);
        assertEquals("reader.alice", Account.getAccount(app, "1001").displayName);
        // Two asynchronous side effects are awaited: a messaging token registered with the server
        // for user 1001, and a FirebaseAuth user whose uid is that username.
        waitFor(() -> StubServer.messagingToken("1001") != null && FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals("1001", FirebaseAuth.getInstance().getCurrentUser().getUid());

        // Creating the home from the sign-in intent leaves the account signed in, so the next
        // launch goes through the splash straight to the home.
        Robolectric.buildActivity(BooklistActivity.class, home).create();
        assertEquals(BooklistActivity.class.getName(), afterSplash(launchIntent()).getComponent().getClassName());
    }

    @Test
    public void knownAccountSignsInThroughTheLoginCheckAndOfflineThroughTheStoredHash() throws Exception {
        signIn(loginScreen(), "reader.alice", "alice1234");

        // The second sign-in is for an account already stored on the device and still reaches the
        // home.
        assertEquals(BooklistActivity.class.getName(), signIn(loginScreen(), "reader.alice", "alice1234").getComponent().getClassName());
        serverUnreachable();
        // With the server unreachable, the hash stored by the earlier sign-in lets the same
        // password through.
        assertEquals(BooklistActivity.class.getName(), signIn(loginScreen(), "reader.alice", "alice1234").getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndDeviceLimitAreRefusedWithTheirMessages() throws Exception {
        assertEquals(app.getString(StringIds.login_authenticate_error_invalid), signInError("reader.alice", "wrong"));
        // A direct login for the second user from another device id, sent before the app tries,
        // makes the app's own attempt end with the device-limit message.
        HttpPostTask.sendPost("https://api.ebookhub.example/index.php/devlogin/login",
                "username=reader.bob&password=bob12345&device_id=another-device", null);
        assertEquals(app.getString(StringIds.login_authenticate_error_full), signInError("reader.bob", "bob12345"));

        signIn(loginScreen(), "reader.alice", "alice1234");
        // After the first login has been stored, a wrong password is still refused with the
        // invalid message, both online and offline.
        assertEquals(app.getString(StringIds.login_authenticate_error_invalid), signInError("reader.alice", "wrong"));
        serverUnreachable();
        assertEquals(app.getString(StringIds.login_authenticate_error_invalid), signInError("reader.alice", "wrong"));
        // Offline, a login never stored on this device cannot be checked and gets the general
        // error instead.
        assertEquals(app.getString(StringIds.common_error_msg), signInError("reader.bob", "bob12345"));
    }

    @Test
    public void savedAccountIsPickedFromTheDropDown() throws Exception {
        signIn(loginScreen(), "reader.alice", "alice1234");
        LoginActivity login = loginScreen();
        AutoCompleteTextView username = login.findViewById(IdResources.login_edittext_username);

        login.findViewById(IdResources.login_button_accounts).performClick();
        // The drop-down is given 100 ms to show before its state is read.
        idleFor(100);
        assertTrue(username.isPopupShowing());
        // The adapter row is built directly to read the name it displays for the saved account.
        View row = username.getAdapter().getView(0, null, new FrameLayout(login));
        assertEquals("Alice Tan", ((TextView) row.findViewById(IdResources.login_accounts_item_name)).getText().toString());
        username.setListSelection(0);
        // Picking the row fills in the login name and moves focus to the password field.
        username.performCompletion();
        assertEquals("reader.alice", username.getText().toString());
        assertTrue(login.findViewById(IdResources.login_edittext_password).hasFocus());
    }

    @Test
    public void socialSignInFindsTheUserByTheSocialId() throws Exception {
        // The current profile is set before the screen is built; the social button then signs in
        // with its id.
        Profile.setCurrentProfile(new Profile("100200300", "Carol Wong", "carol@mail.example"));
        LoginActivity login = loginScreen();
        login.findViewById(IdResources.login_button_facebook).performClick();

        Account account = accountOf(started(login));
        // The server maps the social id to user 1003, and the stored account's token becomes "FB".
        assertEquals("1003", account.username);
        assertEquals("100200300", account.facebookId);
        assertEquals("FB", Account.getAccount(app, "1003").token);
    }

    @Test
    public void refusedSocialSignInLogsNeitherTheSocialIdNorTheEmail() throws Exception {
        // A social id the server does not know is refused with the invalid-login message.
        Profile.setCurrentProfile(new Profile("900800700", "Erin Ng", "erin@mail.example"));
        loginScreen().findViewById(IdResources.login_button_facebook).performClick();

        assertEquals(app.getString(StringIds.login_authenticate_error_invalid), message(dialogAfter(null)));
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(events.contains("failed_login"));
        // The analytics log must record a failed_login event, but neither the social id nor the
        // email.
        assertFalse(events.contains("900800700") || events.contains("erin@mail.example"));
    }

    @Test
    public void theKeyboardActionOfTheContactFieldSubmitsTheSignUp() throws Exception {
        NewUserActivity form = newUserForm();
        // onCreateInputConnection fills the EditorInfo with the contact field's IME action;
        // performing that action submits the form, and with the fields empty the username is
        // marked.
        EditorInfo keyboard = new EditorInfo();
        ((EditText) form.findViewById(IdResources.login_newuser_edittext_contact)).onCreateInputConnection(keyboard)
                .performEditorAction(keyboard.actionId);

        assertEquals(app.getString(StringIds.login_authenticate_error_field),
                String.valueOf(((EditText) form.findViewById(IdResources.login_newuser_edittext_username)).getError()));
    }

    @Test
    public void signUpPostsTheFormAndShowsTheSuccessDialog() throws Exception {
        NewUserActivity form = newUserForm();
        // Null means no field showed an error, so the form reached the server.
        assertNull(submit(form, "new.reader", "secret1", "secret1", "new@mail.example", "New Reader", "0123"));

        Dialog done = dialogAfter(null);
        assertEquals(app.getString(StringIds.login_newuser_success_msg), message(done));
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(BooklistActivity.class.getName(), signIn(loginScreen(), "new.reader", "secret1").getComponent().getClassName());
    }

    @Test
    public void signUpChecksEachFieldAndShowsTheServerRefusal() throws Exception {
        NewUserActivity form = newUserForm();
        // Each call breaks one field and keeps the others valid, so the returned id names the
        // field the check stopped at; "short" is refused as a username.
        assertEquals(IdResources.login_newuser_edittext_username, (int) submit(form, "short", "secret1", "secret1", "a@b", "N", "1"));
        assertEquals(IdResources.login_newuser_edittext_password, (int) submit(form, "new.reader", "abc", "abc", "a@b", "N", "1"));
        assertEquals(IdResources.login_newuser_edittext_password_confirm, (int) submit(form, "new.reader", "secret1", "secret2", "a@b", "N", "1"));
        // A mismatched confirmation puts the password error text on the confirm field.
        assertEquals(app.getString(StringIds.login_authenticate_error_password),
                ((EditText) form.findViewById(IdResources.login_newuser_edittext_password_confirm)).getError().toString());
        assertEquals(IdResources.login_newuser_edittext_email, (int) submit(form, "new.reader", "secret1", "secret1", "nomail", "N", "1"));
        assertEquals(IdResources.login_newuser_edittext_fullname, (int) submit(form, "new.reader", "secret1", "secret1", "a@b", "", "1"));
        assertEquals(IdResources.login_newuser_edittext_contact, (int) submit(form, "new.reader", "secret1", "secret1", "a@b", "N", ""));

        // A valid form with a taken username passes every field check but is refused by the server
        // in a dialog, and the form stays open.
        assertNull(submit(form, "reader.alice", "secret1", "secret1", "a@b", "N", "1"));
        assertEquals("Username is already taken", message(dialogAfter(null)));
        assertFalse(form.isFinishing());
    }

    @Test
    public void passwordRecoveryConfirmsAKnownLoginName() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_textview_forgot_password).performClick();
        // The intent the forgot-password link started is replayed into a PasswordRecoveryActivity.
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class, started(login)).setup().get();
        EditText name = recovery.findViewById(IdResources.recovery_password_edittext_username);

        name.setText("nobody.here");
        recovery.findViewById(IdResources.password_recovery_button).performClick();
        Dialog refused = dialogAfter(null);
        assertEquals(app.getString(StringIds.forgor_password_invalid_username), message(refused));
        name.setText("reader.alice");
        recovery.findViewById(IdResources.password_recovery_button).performClick();
        // Passing the refusal dialog means the second wait can't end on that older dialog.
        Dialog sent = dialogAfter(refused);
        assertEquals(app.getString(StringIds.forgot_password_success_msg), message(sent));
        // Dismissing the success dialog finishes the recovery screen.
        sent.dismiss();
        idle();
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void webRegistrationLoadsTheRegistrationPage() {
        // LoginActivity.newUser opens it only in the build whose app_name is "SGE ELIB".
        WebView web = Robolectric.buildActivity(sgeregActivity.class).setup().get().findViewById(IdResources.webview);
        // The page is judged by the URL the shadow recorded and by JavaScript being switched on.
        assertEquals("https://registration.library.example/index.php/register", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void languageSwitchSavesTheTagAndRestartsInMalay() {
        LoginActivity login = loginScreen();
        toolbarAction(login, IdResources.login_language);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the picker is Malay: its tag "ms" is saved and the app relaunches through the
        // splash screen.
        picker.getListView().performItemClick(null, 1, 1);

        assertEquals("ms", PreferenceUtils.getString(app, "LANGUAGE_TAG", null));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        // The login is built from the intent the splash forwards, and its toolbar title must now
        // be in Malay.
        LoginActivity malay = Robolectric.buildActivity(LoginActivity.class, afterSplash(relaunch)).setup().get();
        assertEquals("Log masuk", ((Toolbar) malay.findViewById(IdResources.toolbar)).getTitle().toString());
    }

    @Test
    public void logoutSignsOutButKeepsTheAccount() throws Exception {
        BooklistActivity home = home();
        // confirmLogout only asks; nothing changes until confirmDialog accepts.
        LoginHelper.confirmLogout(home);
        confirmDialog();

        assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
        assertNull(Account.getSignedIn(app));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout clears the signed-in user and the FirebaseAuth user but keeps the stored account.
        assertEquals("reader.alice", Account.getAccount(app, "1001").displayName);
    }

    @Test
    public void deactivationReleasesTheDeviceAndRemovesTheUsersBooksAndSettings() throws Exception {
        BooklistActivity home = home();
        // A book folder named by the MD5 of the username and a per-user preference are made first,
        // so deactivation has something to remove.
        File books = new File(AppUtils.getExternalAppDir(app), AppUtils.md5("1001"));
        books.mkdirs();
        PreferenceUtils.putString(app, "7", "LAST_PAGE", "1001");
        // The login key is read before deactivation, since the account is gone afterwards.
        String loginKey = home.account.loginKey;
        LoginHelper.confirmDeactivate(home, home.account);
        confirmDialog();

        assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
        assertFalse(books.exists());
        assertNull(PreferenceUtils.getString(app, "LAST_PAGE", "1001"));
        assertNull(Account.getAccount(app, "1001"));
        assertTrue(Account.getAccounts(app).isEmpty());
        assertNull(Account.getSignedIn(app));
        // Once deactivated, the server gives no token for that login key.
        assertNull(HttpPostTask.sendPost("https://api.ebookhub.example/index.php/api/jwt", "login_key=" + loginKey, null));
    }

    private BooklistActivity home() throws Exception {
        Intent home = signIn(loginScreen(), "reader.alice", "alice1234");
        // The home is created only after FirebaseAuth has a user, so logout and deactivation start
        // from a full sign-in.
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return Robolectric.buildActivity(BooklistActivity.class, home).create().get();
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the name and password and taps sign in. */
    private static void enter(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(IdResources.login_edittext_username)).setText(user);
        ((EditText) login.findViewById(IdResources.login_edittext_password)).setText(password);
        login.findViewById(IdResources.login_button_signin).performClick();
    }

    private Intent signIn(LoginActivity login, String user, String password) throws Exception {
        enter(login, user, password);
        return started(login);
    }

    private String signInError(String user, String password) throws Exception {
        // The latest dialog is noted before typing, so an older dialog is not taken as the reply.
        Dialog before = ShadowDialog.getLatestDialog();
        enter(loginScreen(), user, password);
        return message(dialogAfter(before));
    }

    private NewUserActivity newUserForm() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(IdResources.login_button_newuser).performClick();
        return Robolectric.buildActivity(NewUserActivity.class, started(login)).setup().get();
    }

    /** Fills the sign-up form and submits it from the toolbar; returns the id of the field marked with an error, or null. */
    private static Integer submit(NewUserActivity form, String user, String password, String confirm, String email, String name, String contact) {
        // Ids and values are in the same order, which is also the order the error scan follows.
        int[] ids = {IdResources.login_newuser_edittext_username, IdResources.login_newuser_edittext_password,
                IdResources.login_newuser_edittext_password_confirm, IdResources.login_newuser_edittext_email,
                IdResources.login_newuser_edittext_fullname, IdResources.login_newuser_edittext_contact};
        String[] values = {user, password, confirm, email, name, contact};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // Submits through the toolbar menu item, then idles so the checks have run before errors
        // are read.
        toolbarAction(form, IdResources.login_newuser_submit);
        idle();
        // Returns the first field in form order that carries an error.
        for (int id : ids) {
            if (((EditText) form.findViewById(id)).getError() != null) {
                return id;
            }
        }
        return null;
    }

    /** Sends the app's https requests to a closed local port, as when the server can't be reached. */
    private static void serverUnreachable() throws Exception {
        // Port 0 picks a free port, and the socket closes at the end of the try, so connections to
        // it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The proxy host is set last; with both properties set, https requests go to the closed
        // port.
        System.setProperty("https.proxyHost", "localhost");
    }

    private static Intent started(Activity activity) throws Exception {
        // peek leaves the intent queued; get then removes it, so the next call sees the next
        // launch.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first message dialog shown after the given one. */
    private static Dialog dialogAfter(Dialog before) throws Exception {
        // Needs a dialog that is both newer than the given one and an AlertDialog, so other kinds
        // of dialog shown in between don't end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Every wait in this class goes through this method, so all of them share the same limits.
        TestSupport.waitFor(500, 20, done);
    }
}
