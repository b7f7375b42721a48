package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the social sign-in SDK's CallbackManager. The stand-in sign-in answers without a
 * result activity, so no activity result belongs to it.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // This is always false here, whereas the SDK's manager returns true when a
                    // registered callback handles the result.
                    return false;
                }
            };
        }
    }
}
