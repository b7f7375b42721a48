/*
 * Runs on the main thread after the server rejects the logout: it closes the progress dialog and
 * signs out to the login screen, exactly as LogoutSuccessRunnable does.
 */
package com.bramelia.android.loginhelper;

class LogoutErrorRunnable implements Runnable {

    final LogoutResultRunnable resultRunnable;

    LogoutErrorRunnable(LogoutResultRunnable resultRunnable) {
        this.resultRunnable = resultRunnable;
    }

    @Override
    public void run() {
        resultRunnable.callback.dialog.dismiss();
        LoginHelper.logout(resultRunnable.callback.context);
    }
}
