package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.util.UUID;

/**
 * Stand-in for the social sign-in SDK's LoginButton (facebook-login). A click signs in the
 * current Profile, when a test has set one, and reports success with an access token for it;
 * with no profile it reports "cancelled". The callback runs on the main thread.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /**
     * The permissions are ignored in this stub, whereas the SDK's button requests them when it
     * signs in.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager goes unused here, whereas the SDK routes the login activity's
        // result through it.
        this.callback = callback;
    }

    private void logIn() {
        final FacebookCallback<LoginResult> cb = callback;
        if (cb == null) {
            return;
        }
        final Profile profile = Profile.getCurrentProfile();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    cb.onCancel();
                    return;
                }
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null || !profile.getId().equals(token.getUserId())) {
                    token = new AccessToken(UUID.randomUUID().toString(), profile.getId());
                    AccessToken.setCurrentAccessToken(token);
                }
                cb.onSuccess(new LoginResult(token));
            }
        });
    }
}
