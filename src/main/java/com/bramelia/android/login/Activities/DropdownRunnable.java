/*
 * Opens the stored listener's username suggestion dropdown when run; AccountClickListener posts it
 * on a Handler with a 100 ms delay.
 */
package com.bramelia.android.login.Activities;

class DropdownRunnable implements Runnable {
    final AccountClickListener listener;

    DropdownRunnable(AccountClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.usernameView.showDropDown();
    }
}
