/*
 * Screen that takes a username and posts it to a remote password-recovery endpoint. onCreate sets
 * the layout, then the toolbar, then the form, and the button's click passes the field's text to
 * sendRecoveryRequest. That method encodes the username as a form query, shows a progress dialog
 * and runs an HttpPostTask on AsyncTask's thread pool. The callback closes the progress dialog and
 * shows an error, invalid-username or success dialog; only the success dialog closes the activity
 * when dismissed.
 */
package com.bramelia.android.login.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.AppStyles;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.util.HttpPostTask;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PasswordRecoveryActivity extends AppCompatActivity {

    /**
     * Both views are assigned in setupRecoveryForm, so they are null until onCreate has run it.
     */
    private EditText usernameEditText;
    private Button recoveryButton;

    /**
     * Each call builds its own progress dialog and callback, so every tap starts an independent
     * request.
     */
    private void sendRecoveryRequest(final String username, final Context context) {
        // Uri.Builder percent-encodes the value, so a username "a b" yields the query
        // "login=a%20b".
        final String query = (new Uri.Builder()).appendQueryParameter("login", username).build().getEncodedQuery();
        final ProgressDialog progressDialog = DialogUtils.createProgressDialog(context, context.getString(StringIds.empty));
        HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {
            @Override
            public void onResult(String response, String error) {
                progressDialog.dismiss();
                // A null response is the only failure signal checked; the error argument is not
                // read.
                if (response == null) {
                    DialogUtils.showOkDialog(context, context.getString(StringIds.common_error_title), context.getString(StringIds.common_error_msg));
                } else {
                    // Success also needs a response body that contains no "failed" substring
                    // anywhere. The request is still sent for short names, so a three-character
                    // username such as "bob" gets the invalid-username dialog whatever the server
                    // answered.
                    AlertDialog.Builder dialogBuilder;
                    // Usernames shorter than 4 characters are reported as invalid
                    if (username.length() >= 4 && !response.contains("failed")) {
                        (dialogBuilder = DialogUtils.createOkDialogBuilder(context, context.getString(StringIds.common_success), context.getString(StringIds.forgot_password_success_msg))).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Finishing on dismiss lets the user read the success message
                                // first, whether the dialog closes through its button or is
                                // cancelled.
                                PasswordRecoveryActivity.this.finish();
                            }
                        });
                    } else {
                        // The empty listener only supplies the button; clicking it closes the
                        // dialog and the activity stays open so the name can be corrected.
                        dialogBuilder = (new MaterialAlertDialogBuilder(context, AppStyles.AlertDialogCustoms)).setTitle(context.getString(StringIds.common_error_title)).setMessage(context.getString(StringIds.forgor_password_invalid_username)).setPositiveButton(context.getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    dialogBuilder.show();
                }
            }
        };
        // Shown before the task starts, so the callback's dismiss always has a visible dialog to
        // close.
        progressDialog.show();
        (new HttpPostTask(query, callback)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.ebooks.example/index.php/auth/api_forgot_password");
    }

    private void setupRecoveryForm() {
        usernameEditText = findViewById(IdResources.recovery_password_edittext_username);
        recoveryButton = findViewById(IdResources.password_recovery_button);
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so the text as typed when the button is pressed
                // is sent.
                PasswordRecoveryActivity.this.sendRecoveryRequest(PasswordRecoveryActivity.this.usernameEditText.getText().toString(), PasswordRecoveryActivity.this);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(IdResources.toolbar);
        toolbar.setTitle(this.getTitle());
        toolbar.setNavigationIcon(DrawableRes.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon behaves like the system back action.
                PasswordRecoveryActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before both setup methods, since they find their views in this
        // layout.
        this.setContentView(LayoutIds.password_recovery);
        this.setupToolbar();
        this.setupRecoveryForm();
    }
}
