/*
 * Runs on a background thread with the server's logout reply and the callback's state. An "OK"
 * reply deletes the local account, clears the analytics and crash user ids, signs out of Firebase
 * and then posts LogoutSuccessRunnable. Any other reply only deletes the account and posts
 * LogoutErrorRunnable. Both runnables dismiss the dialog and call LoginHelper.logout, which clears
 * the ids and the Firebase session again.
 */
package com.bramelia.android.loginhelper;

import android.os.Handler;
import android.os.Looper;

import com.bramelia.android.account.Account;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class LogoutResultRunnable implements Runnable {

    final LogoutCallback callback;
    final String result;

    LogoutResultRunnable(LogoutCallback callback, String result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // The comparison is exact, so "ok" or "OK\n" takes this branch, and the account is still
        // deleted.
        if (!result.equals("OK")) {
            // delete account from local
            Account.deleteAccount(callback.context, callback.account);
            // continue on the main thread
            new Handler(Looper.getMainLooper()).post(new LogoutErrorRunnable(this));
            return;
        }

        // get crashlytics
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // delete current account
        Account.deleteAccount(callback.context, callback.account);

        // reset analytics
        FirebaseAnalytics.getInstance(callback.context).setUserId(null);

        // reset crashlytics
        crashlytics.setUserId(null);

        // sign out
        FirebaseAuth.getInstance().signOut();

        // continue on the main thread
        new Handler(Looper.getMainLooper()).post(new LogoutSuccessRunnable(this));
    }
}
