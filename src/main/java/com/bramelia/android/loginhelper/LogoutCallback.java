/*
 * Handles the reply to the logout request that logoutAccount starts, holding the dialog, context
 * and account that the follow-up runnables read. A failed request dismisses the dialog and shows
 * an error, and the account stays stored. Any reply at all is handed to LogoutResultRunnable on a
 * new thread.
 */
package com.bramelia.android.loginhelper;

import android.app.ProgressDialog;
import android.content.Context;

import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.util.HttpPostTask;

final class LogoutCallback implements HttpPostTask.HttpCallback {

    final ProgressDialog dialog;
    final Context context;
    final Account account;

    LogoutCallback(ProgressDialog dialog, Context context, Account account) {
        this.dialog = dialog;
        this.context = context;
        this.account = account;
    }

    @Override
    public void onResult(String result, String errorMsg) {
        if (result == null) {
            dialog.dismiss();
            DialogUtils.showOkDialog(context,
                    context.getString(StringIds.common_error_title),
                    context.getString(StringIds.common_error_msg));
        } else {
            // The account deletion and SDK resets run on this new thread; LogoutResultRunnable
            // then posts the dialog and screen steps back to the main looper.
            new Thread(new LogoutResultRunnable(this, result)).start();

        }
    }
}
