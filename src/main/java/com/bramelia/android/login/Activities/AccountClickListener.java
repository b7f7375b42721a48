/*
 * Click handler for the accounts button: it empties the username field, then posts a
 * DropdownRunnable 100 ms later to open that field's suggestion list.
 */
package com.bramelia.android.login.Activities;

import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;

class AccountClickListener implements View.OnClickListener {
    final AutoCompleteTextView usernameView;

    AccountClickListener(LoginActivity ref, AutoCompleteTextView usernameView) {
        this.usernameView = usernameView;
    }

    @Override
    public void onClick(View view) {
        usernameView.setText(null);
        new Handler().postDelayed(new DropdownRunnable(this), 100);
    }
}
