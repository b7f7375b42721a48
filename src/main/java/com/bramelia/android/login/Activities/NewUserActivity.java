/*
 * Runs the new-user sign-up form. onCreate inflates the layout, creates the analytics instance and
 * sets up a toolbar with close and submit actions, then binds six text fields and a library
 * spinner. submitRegistration clears old errors, reads every field and hands the values to
 * LoginHelper.registerNewUser. Its listener maps error codes to fields, logs sign_up or
 * failed_sign_up to Firebase Analytics, and on success shows a dialog through
 * showOkDialogAndFinish. Submission comes from the toolbar submit item or the Send action on the
 * contact field.
 */
package com.bramelia.android.login.Activities;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.account.Account;
import com.bramelia.android.util.DialogUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;

public class NewUserActivity extends AppCompatActivity {
	/**
	 * Bound in setupLibrarySpinner; each selection is copied into selectedLibrary.
	 */
	private Spinner elibSpinner;
	/**
	 * Text of the last selected entry, which is the placeholder string when position 0 is chosen.
	 */
	private String selectedLibrary;
	/**
	 * Created in onCreate before setupViews, so every submit path can log events.
	 */
	FirebaseAnalytics analytics;
	/**
	 * The six fields are assigned in setupViews; submitRegistration reads every one, so it must
	 * not run before setupViews.
	 */
	protected EditText contactField;

	protected EditText emailField;

	protected EditText fullNameField;
	protected EditText passwordConfirmField;
	protected EditText passwordField;

	protected EditText usernameField;

	protected void submitRegistration() {
		// Clear previous errors
		usernameField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		fullNameField.setError(null);
		emailField.setError(null);
		contactField.setError(null);

		// Fetch details
		final String username = usernameField.getText().toString();
		// All values are taken as typed, with no trim; unlike the login screen, the username is
		// not lowercased.
		String password = passwordField.getText().toString();
		String passwordConfirm = passwordConfirmField.getText().toString();
		String name = fullNameField.getText().toString();
		String email = emailField.getText().toString();
		String contact = contactField.getText().toString();

		LoginHelper.LoginListener listener = new LoginHelper.LoginListener() {
			// Replaced on each showLoading rather than reused as in the login listeners.
			private Dialog progressDialog;

			// Codes 1, 2, 4, 5, 6 and 7 mark a single field and move focus to it. Any other code
			// shows errorMessage in a dialog and logs failed_sign_up with that message.
			@Override
			public void onError(int errorCode, String errorMessage) {
				// Error fields
				if (errorCode == 1) {
					usernameField.setError(errorMessage);
					usernameField.requestFocus();
				} else if (errorCode == 2) {
					passwordField.setError(errorMessage);
					passwordField.requestFocus();
				} else if (errorCode == 7) {
					passwordConfirmField.setError(errorMessage);
					passwordConfirmField.requestFocus();
				} else if (errorCode == 4) {
					emailField.setError(errorMessage);
					emailField.requestFocus();
				} else if (errorCode == 5) {
					fullNameField.setError(errorMessage);
					fullNameField.requestFocus();
				} else if (errorCode == 6) {
					contactField.setError(errorMessage);
					contactField.requestFocus();
				} else {
					Bundle bundle = new Bundle();
					// The failure event carries only errorMessage under msg, not the entered
					// fields.
					bundle.putString("msg", errorMessage);
					analytics.logEvent("failed_sign_up", bundle);
					DialogUtils.showOkDialog(NewUserActivity.this,
							getString(StringIds.common_unsuccess), errorMessage);
				}
			}

			@Override
			public void onSuccess(Account account) {
				// Handle analytics
				Bundle bundle = new Bundle();
				bundle.putString("method", "username");
				// Success logs sign_up with method username, then shows the success dialog through
				// showOkDialogAndFinish; no session is started here.
				analytics.logEvent("sign_up", bundle);

				DialogUtils.showOkDialogAndFinish(NewUserActivity.this,
						getString(StringIds.common_success),
						getString(StringIds.login_newuser_success_msg));

			}

			@Override
			public void showLoading() {
				progressDialog = DialogUtils.createProgressDialog(
						NewUserActivity.this,
						getString(StringIds.login_authenticate_loading));
				progressDialog.show();
			}

			@Override
			public void hideLoading() {
				if (progressDialog != null) {
					// dismiss() releases the dialog; the next showLoading creates a new one.
					progressDialog.dismiss();
				}
			}
		};

		LoginHelper.registerNewUser(this, listener, username, password,
				passwordConfirm, email, name, contact);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.login_newuser);

		analytics = FirebaseAnalytics.getInstance(this);

		setupNewUserToolbar();
		setupViews();
	}

	protected void setupLibrarySpinner() {
		elibSpinner = (Spinner) findViewById(IdResources.elib_spinner);

		// Position 0 is a prompt entry; the adapter below greys it out in the dropdown.
		String[] libraries = new String[] { "Choose ELibrary(Optional)",
				"Perpustakaan Negara Malaysia" };
		// Copied into an ArrayList because Arrays.asList is fixed-size, so the adapter holds a
		// resizable list.
		final ArrayList<String> libraryList = new ArrayList<>(
				Arrays.asList(libraries));
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, LayoutIds.spinner_item, libraryList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				// super may hand back a recycled convertView, so the color is set on every call;
				// the else branch resets to black a view that last showed the gray prompt.
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				if (position == 0) {
					// Set the hint text color gray
					tv.setTextColor(Color.LTGRAY);
				} else {
					tv.setTextColor(Color.BLACK);
				}
				return view;
			}
		};
		spinnerArrayAdapter.setDropDownViewResource(LayoutIds.spinner_item);
		elibSpinner.setAdapter(spinnerArrayAdapter);
		elibSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the visible text, so position 0 gives the prompt string rather than null.
				selectedLibrary = (String) parent.getItemAtPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	protected void setupViews() {
		usernameField = (EditText) findViewById(IdResources.login_newuser_edittext_username);
		passwordField = (EditText) findViewById(IdResources.login_newuser_edittext_password);
		passwordConfirmField = (EditText) findViewById(IdResources.login_newuser_edittext_password_confirm);
		fullNameField = (EditText) findViewById(IdResources.login_newuser_edittext_fullname);
		emailField = (EditText) findViewById(IdResources.login_newuser_edittext_email);
		contactField = (EditText) findViewById(IdResources.login_newuser_edittext_contact);

		// Soft keyboard send action handler
		contactField.setImeActionLabel(
				getString(StringIds.login_button_signup_text),
				EditorInfo.IME_ACTION_SEND);
		// Send on the contact field submits; setImeActionLabel above shows the sign-up text on
		// that key.
		contactField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					submitRegistration();
					return true;
				}
				return false;
			}
		});

		// Elibrary Spinner
		setupLibrarySpinner();
	}

	protected void setupNewUserToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(IdResources.toolbar);
		toolbar.setTitle(getTitle());
		toolbar.setNavigationIcon(DrawableRes.ic_close_white_24dp);
		// The close icon acts like the back button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		toolbar.inflateMenu(MenuIds.login_newuser_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				// Only the submit item is handled; other items return false.
				case IdResources.login_newuser_submit:
					submitRegistration();
					return true;
				}
				return false;
			}
		});
	}
}
