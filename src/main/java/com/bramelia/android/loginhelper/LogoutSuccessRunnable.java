/*
 * Runs on the main thread after the server accepts the logout: it closes the progress dialog, then
 * calls LoginHelper.logout, which needs the stored context to be an Activity.
 */
package com.bramelia.android.loginhelper;

class LogoutSuccessRunnable implements Runnable {

    final LogoutResultRunnable resultRunnable;

    LogoutSuccessRunnable(LogoutResultRunnable resultRunnable) {
        this.resultRunnable = resultRunnable;
    }

    @Override
    public void run() {
        resultRunnable.callback.dialog.dismiss();
        LoginHelper.logout(resultRunnable.callback.context);
    }
}
