/*
 * Checks that a launch with no account kept on the device goes from the splash screen to the
 * sign-in screen, and that this screen shows its user name field, its password field and its
 * sign-in button.
 */
package com.bramelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.bramelia.android.login.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNoSignedInAccountEndsOnSignInScreen() {
        Intent next = TestSupport.afterSplash(TestSupport.launchIntent());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // isShown also needs every ancestor to be visible, while the button check below looks only
        // at the button's own visibility.
        assertTrue(login.findViewById(IdResources.login_edittext_username).isShown());
        assertTrue(login.findViewById(IdResources.login_edittext_password).isShown());
        assertEquals(View.VISIBLE, login.findViewById(IdResources.login_button_signin).getVisibility());
    }
}
