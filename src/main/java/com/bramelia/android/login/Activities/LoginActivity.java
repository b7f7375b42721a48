/*
 * Runs the sign-in screen. onCreate applies the saved language, inflates the layout and reads an
 * optional site tag. It then wires the toolbar, the branding-based visibility, the
 * username/password form and the Facebook button, and clears any signed-in account. Username
 * sign-in passes a storage permission check before loginWithUsername sends the lowercased username
 * and password to LoginHelper. Facebook sign-in reads the profile through a Graph request on a
 * worker thread, then calls loginWithFacebook on the UI thread. Both listeners show errors and log
 * to Firebase Analytics; on success they set the user ID and call LoginHelper.completeLogin with
 * siteTag.
 */
package com.bramelia.android.login.Activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bramelia.android.AppStyles;
import com.bramelia.android.BaseApplication;
import com.bramelia.android.BoolIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.accountlist.AccountAdapter;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.account.Account;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.BitmapLoader;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.login.register.view.activity.RegistrationActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password or Facebook.
 */
public class LoginActivity extends AppCompatActivity {

	/**
	 * Created in onCreate before the setup methods run; records login and failed_login events and
	 * the user ID.
	 */
	private FirebaseAnalytics analytics;
	/**
	 * Created in setupFacebookLogin; onActivityResult hands every activity result to it, so the
	 * Facebook button's callback only fires through this manager.
	 */
	private CallbackManager callbackManager;
	/**
	 * Kept as a field so that picking a saved Facebook account from the suggestions can start the
	 * same flow with performClick.
	 */
	private LoginButton facebookLoginButton;
	/**
	 * SITELOAD_TAG extra from the launching intent, or null when absent; passed unchanged to
	 * LoginHelper.completeLogin on both login paths.
	 */
	private String siteTag;

	/**
	 * Apply visibility rules for Facebook login and OR divider based on app
	 * branding and whitelabel settings
	 */
	private void applyBrandingVisibility() {
		// Three cases, all compared ignoring case. One hard-coded app name returns at once and
		// keeps the layout as inflated. White-label builds or a second name hide the Facebook
		// button and the OR divider. Inside that branch, the isPinka flag or a third name also
		// hides the language view and shows the new-user button.
		String appName = getResources().getString(StringIds.app_name);
		if (getResources().getString(StringIds.app_name).equalsIgnoreCase("Bukoo")) {
			return;
		}
		// A build that is neither white-label nor a listed name skips this whole block, so the
		// Facebook button stays visible.
		if (getResources().getBoolean(BoolIds.isWhiteLabel)
				|| appName.equalsIgnoreCase("KPM")) {
			// Hide Facebook button for white-label apps
			findViewById(IdResources.login_button_facebook).setVisibility(
					View.GONE);
			findViewById(IdResources.login_textview_or).setVisibility(
					View.GONE);

			// Pinka / SGE ELIB: hide language selection and show new user button
			if (getResources().getBoolean(BoolIds.isPinka)
					|| appName.equalsIgnoreCase("SGE ELIB")) {
				findViewById(IdResources.login_language).setVisibility(
						View.GONE);
				// This is refer to new user button, not the language label
				findViewById(IdResources.login_button_newuser).setVisibility(
						View.VISIBLE);
			}
		}
	}

	/**
	 * Handle sign-in button click by first checking permissions
	 * 
	 * @param usernameView
	 *            Username text field
	 * @param passwordView
	 *            Password text field
	 */
	private void requestStoragePermissionAndLogin(
			final AutoCompleteTextView usernameView, final EditText passwordView) {
		// Only storage permission gates sign-in. When it is missing, the system prompt opens with
		// request code 101 and no login starts; onRequestPermissionsResult does not resume it, so
		// the user taps sign in again after granting.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					101);
		} else {
			loginWithUsername(usernameView, passwordView);
		}
	}

	/**
	 * Login using Facebook credentials
	 * 
	 * @param fbId
	 *            Facebook user ID
	 * @param email
	 *            User email
	 * @param name
	 *            User display name
	 */
	private void loginWithFacebook(final String fbId, final String email,
			final String name) {
		// Callbacks LoginHelper uses to report progress and the outcome of this Facebook attempt;
		// a new listener is built for each attempt.
		LoginHelper.LoginListener listener = new LoginHelper.LoginListener() {
			// Created on the first showLoading and reused on later calls, so repeated shows reuse
			// one dialog.
			private Dialog progressDialog;

			@Override
			public void onError(int errorCode, String errorMessage) {
				Bundle bundle = new Bundle();
				bundle.putString("method", "facebook");
				// Failed Facebook logins are logged with the method only, without the Facebook ID
				// or email.
				analytics.logEvent("failed_login", bundle);

				DialogUtils.showOkDialog(LoginActivity.this,
						getString(StringIds.login_authenticate_error_title),
						errorMessage);
			}

			@Override
			public void onSuccess(Account account) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				// Analytics and Crashlytics are tagged with the username before the login event
				// and completeLogin, so both carry it.
				analytics.setUserId(account.username);
				crashlytics.setUserId(account.username);

				// Handle analytics
				Bundle bundle = new Bundle();
				bundle.putString("method", "facebook");
				analytics.logEvent("login", bundle);

				// Hands the account and siteTag to LoginHelper.completeLogin with null as the
				// third argument; the username path ends with the same call.
				LoginHelper.completeLogin(LoginActivity.this, account, null,
						siteTag);
			}

			@Override
			public void showLoading() {
				if (progressDialog == null) {
					progressDialog = DialogUtils.createProgressDialog(
							LoginActivity.this,
							getString(StringIds.login_authenticate_loading));
				}
				progressDialog.show();
			}

			@Override
			public void hideLoading() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		};

		// Sends the Graph profile values together with this device's UUID from AppUtils.
		LoginHelper.loginWithFacebook(this, listener, fbId, email, name,
				AppUtils.getDeviceUuid(this));
	}

	/**
	 * Login using username and password credentials
	 * 
	 * @param usernameView
	 *            Username text field
	 * @param passwordView
	 *            Password text field
	 */
	private void loginWithUsername(final AutoCompleteTextView usernameView,
			final EditText passwordView) {
		// Old errors are cleared first so that only the fields flagged by this attempt show one.
		usernameView.setError(null);
		passwordView.setError(null);

		// Locale.US makes lowercasing independent of the device language: under a Turkish locale
		// "ADMIN" would lower with a dotless ı, but here it becomes "admin". The lowercased form
		// is also what a failure logs.
		final String username = usernameView.getText().toString().toLowerCase(
				Locale.US);
		// The password is sent exactly as typed, with no trim or case change.
		String password = passwordView.getText().toString();

		LoginHelper.LoginListener listener = new LoginHelper.LoginListener() {
			private Dialog progressDialog;

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Code 1 marks the username field and code 2 the password field. Any other code
				// shows errorMessage in a dialog and is logged as failed_login.
				if (errorCode == 1) {
					usernameView.setError(errorMessage);
					usernameView.requestFocus();
				} else if (errorCode == 2) {
					passwordView.setError(errorMessage);
					passwordView.requestFocus();
				} else {
					// Login exception
					Bundle bundle = new Bundle();
					bundle.putString("method", "username");
					// Unlike the Facebook path, a failed username login logs the lowercased
					// username with the event.
					bundle.putString("username", username);
					analytics.logEvent("failed_login", bundle);

					// Show alert dialog with Ok button
					new MaterialAlertDialogBuilder(LoginActivity.this, AppStyles.AlertDialogCustoms).setTitle(
							getString(StringIds.login_authenticate_error_title))
							.setMessage(errorMessage)
							.setPositiveButton(getString(StringIds.common_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Do nothing
										}
									}).show();
				}
			}

			@Override
			public void onSuccess(Account account) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				analytics.setUserId(account.username);
				crashlytics.setUserId(account.username);

				// Handle analytics
				Bundle bundle = new Bundle();
				bundle.putString("method", "username");
				analytics.logEvent("login", bundle);

				LoginHelper.completeLogin(LoginActivity.this, account, null,
						siteTag);
			}

			@Override
			public void showLoading() {
				if (progressDialog == null) {
					progressDialog = DialogUtils.createProgressDialog(
							LoginActivity.this,
							getString(StringIds.login_authenticate_loading));
				}
				progressDialog.show();
			}

			@Override
			public void hideLoading() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		};

		// Uses the same device UUID helper as the Facebook path, sent along with the credentials.
		LoginHelper.loginWithPassword(this, listener, username, password,
				AppUtils.getDeviceUuid(this));
	}

	/**
	 * Setup account suggestion dropdown adapter and button
	 * 
	 * @param usernameView
	 *            Username text field
	 * @param passwordView
	 *            Password text field
	 */
	private void setupAccountSuggestions(
			final AutoCompleteTextView usernameView, final EditText passwordView) {
		// Setup account suggestions
		ImageButton accountsButton = (ImageButton) findViewById(IdResources.login_button_accounts);
		// The accounts button empties the field and then opens the full suggestion list after a
		// 100 ms delay.
		accountsButton.setOnClickListener(new AccountClickListener(this,
				usernameView));

		// Saved accounts from Account.getAccounts feed the dropdown adapter; the list is read
		// once, when the form is set up.
		ArrayList<Account> accounts = Account.getAccounts(this);

		// Typing opens suggestions only from the second character; the accounts button bypasses
		// this by calling showDropDown.
		usernameView.setThreshold(2);
		usernameView.setAdapter(new AccountAdapter(this,
				LayoutIds.login_account_item, accounts));
		usernameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Account account = (Account) parent.getItemAtPosition(position);
				// A saved account with a non-null facebookId is treated as a Facebook login. The field is
				// cleared and the Facebook flow starts instead of asking for a password.
				if (account.facebookId != null) {
					// Facebook login saved, proceed immediately using saved
					usernameView.setText(null);
					// performClick runs the same Facebook flow as a manual tap: the Facebook
					// login, the Graph profile request, then loginWithFacebook.
					facebookLoginButton.performClick();
				} else {
					// Move focus to the password field
					passwordView.requestFocus();

					// Show keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_IMPLICIT requests the keyboard without forcing it, so the user can type
					// the password right away.
					imm.showSoftInput(passwordView, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * Initialize Facebook login button with callbacks
	 */
	private void setupFacebookLogin() {
		// Created before the callback is registered below, which needs it.
		callbackManager = CallbackManager.Factory.create();
		facebookLoginButton = (LoginButton) findViewById(IdResources.login_button_facebook);
		// The email permission is requested because the profile handler below requires an email;
		// without one the attempt ends in the server error dialog.
		facebookLoginButton.setReadPermissions("public_profile", "email");
		facebookLoginButton
				.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Each Facebook result gets a new progress dialog, and each of the three
						// branches on the worker thread dismisses it on the UI thread.
						final ProgressDialog progressDialog = DialogUtils
								.createProgressDialog(
										LoginActivity.this,
										getString(StringIds.login_authenticate_loading));
						// Any exception from show() is swallowed, so the Graph request still
						// starts.
						try {
							progressDialog.show();
						} catch (Exception e) {

						}

						// Get the display name, user ID, email and cover photo
						Bundle params = new Bundle();
						// The handler reads id, name and email, and uses cover for the profile
						// image.
						params.putString("fields",
								"id,name,email,picture,cover");
						GraphRequest request = GraphRequest
								.newMeRequest(loginResult.getAccessToken(),
										new GraphRequest.GraphJSONObjectCallback() {
											@Override
											public void onCompleted(
													final JSONObject object,
													GraphResponse response) {
												// Profile handling, including the cover download,
												// runs on a new thread, and each UI step is posted
												// back with runOnUiThread.
												new Thread(new Runnable() {
													@Override
													public void run() {
														if (object != null) {
															// Each key is read in its own try, so one missing
															// field leaves only that value null; the check below
															// needs all three.
															String fbId = null;
															String name = null;
															String email = null;
															try {
																fbId = object
																		.getString("id");
															} catch (JSONException e1) {
																e1.printStackTrace();
															}

															try {
																name = object
																		.getString("name");
															} catch (JSONException e1) {
																e1.printStackTrace();
															}

															try {
																email = object
																		.getString("email");
															} catch (JSONException e) {
																e.printStackTrace();
															}
															// For example, a profile with id and name but no
															// email takes the else branch and shows the server
															// error instead of logging in.
															if (fbId != null
																	&& name != null
																	&& email != null) {
																// Save cover
																// picture
																try {
																	// cover is parsed as its own object, and its source
																	// field is the image URL; the bitmap is saved under
																	// the Facebook ID. A JSONException here only skips
																	// the image, and login continues.
																	JSONObject cover = new JSONObject(
																			object.getString("cover"));
																	String coverUrl = cover
																			.getString("source");
																	Bitmap bitmap = BitmapLoader
																			.downloadBitmap(coverUrl);
																	BitmapLoader
																			.saveBitmap(
																					LoginActivity.this,
																					bitmap,
																					fbId);
																} catch (JSONException e) {
																	e.printStackTrace();
																}
																// Final copies let the UI-thread runnable capture
																// values that were assigned inside the try blocks.
																final String fbId2 = fbId;
																final String email2 = email;
																final String name2 = name;
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		// The Facebook session is logged out in all three
																		// branches once the profile has been read; only the
																		// app's own login continues.
																		LoginManager
																				.getInstance()
																				.logOut();
																		progressDialog
																				.dismiss();
																		loginWithFacebook(
																				fbId2,
																				email2,
																				name2);
																	}
																});
															} else {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		LoginManager
																				.getInstance()
																				.logOut();
																		progressDialog
																				.dismiss();
																		DialogUtils
																				.showOkDialog(
																						LoginActivity.this,
																						getString(StringIds.login_authenticate_error_title),
																						getString(StringIds.login_authenticate_error_server));
																	}
																});
															}
														} else {
															// A null object means the Graph call returned no
															// profile; it is handled the same way as a missing
															// field.
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	LoginManager
																			.getInstance()
																			.logOut();
																	progressDialog
																			.dismiss();
																	DialogUtils
																			.showOkDialog(
																					LoginActivity.this,
																					getString(StringIds.login_authenticate_error_title),
																					getString(StringIds.login_authenticate_error_server));
																}
															});
														}
													}
												}).start();
											}
										});
						// executeAsync returns at once; onCompleted runs later with the profile or
						// a null object.
						request.setParameters(params);
						request.executeAsync();

						loginResult.getAccessToken();
					}

					@Override
					public void onError(FacebookException exception) {
						// SDK errors show a generic dialog, and no app login is attempted.
						DialogUtils
								.showOkDialog(
										LoginActivity.this,
										getString(StringIds.common_error_title),
										getString(StringIds.common_error_msg));
					}

					@Override
					public void onCancel() {
						// A cancelled Facebook login shows the generic error text as a short
						// toast.
						Toast.makeText(LoginActivity.this,
								getString(StringIds.common_error_msg),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Setup login form elements
	 */
	private void setupLoginForm() {
		// References
		final AutoCompleteTextView usernameView = (AutoCompleteTextView) findViewById(IdResources.login_edittext_username);
		final EditText passwordView = (EditText) findViewById(IdResources.login_edittext_password);
		 passwordView.setHintTextColor(Color.parseColor("#110F10"));


		// Sign in button
		Button signInButton = (Button) findViewById(IdResources.login_button_signin);
		// The button goes through the storage permission check rather than straight to
		// loginWithUsername.
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestStoragePermissionAndLogin(usernameView, passwordView);
			}
		});

		// Soft keyboard send action handler
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Send on the password keyboard behaves like the sign-in button; returning true
				// consumes the action, and any other action falls back to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					requestStoragePermissionAndLogin(usernameView, passwordView);
					return true;
				}
				return false;
			}
		});

		// Handle focus on password field when Next is pressed
		usernameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Next on the username field moves focus to the password field instead of
					// relying on the default focus search.
					passwordView.requestFocus();
					return true;
				}
				return false;
			}
		});

		setupAccountSuggestions(usernameView, passwordView);
	}

	/**
	 * Setup the main toolbar
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(IdResources.toolbar);
		toolbar.setTitle(getString(StringIds.login_button_signin_text));

		// Inflate a menu to be displayed in the toolbar
		toolbar.inflateMenu(MenuIds.login_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the language item is handled, by passing this activity to the application's
				// showLanguageDialog; other items return false so default handling applies.
				switch (item.getItemId()) {
				case IdResources.login_language: {
					BaseApplication app = (BaseApplication) getApplication();
					app.showLanguageDialog(LoginActivity.this);
				}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Handle sign-up button click by redirecting to appropriate sign-up
	 * activity based on branding
	 * 
	 * @param view
	 *            The sender
	 */
	public void newUser(View view) {
		// Public with a single View argument, the shape a layout onClick attribute needs. A
		// case-sensitive match on app_name picks the sign-up screen: two names each get their own
		// activity, and every other build opens NewUserActivity.
		Intent intent;

		if (getString(StringIds.app_name).equals("SGE ELIB")) {
			intent = new Intent(this, sgeregActivity.class);

		} else if (getString(StringIds.app_name).equals("KPM")) {
			intent = new Intent(this, RegistrationActivity.class);
		} else {
			intent = new Intent(this, NewUserActivity.class);
		}

		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding to callbackManager delivers the Facebook login result to the button's
		// registered callback; without it none of that callback's methods would fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((BaseApplication) getApplication()).applyLanguage(this);
		// The SDK is initialized before setContentView because the layout contains the Facebook
		// LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(LayoutIds.login_activity);

		// Force portrait orientation
		if (getResources().getBoolean(BoolIds.portrait_only)) {
			// portrait_only is a boolean resource, so each build can lock or free the orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Initialize siteTag if available
		try {
			// getStringExtra gives null when the extra is missing, so siteTag stays null and
			// completeLogin receives null.
			siteTag = getIntent().getStringExtra("SITELOAD_TAG");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Initialize Firebase Analytics
		analytics = FirebaseAnalytics.getInstance(this);

		// setupLoginForm needs the layout. Its suggestion handler uses facebookLoginButton, which
		// setupFacebookLogin assigns just after, before any item can be picked.
		setupToolbar();
		applyBrandingVisibility();
		setupLoginForm();
		setupFacebookLogin();

		// Clear any existing signed-in account
		Account.clearSignedIn(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only code 101, the single storage request, is handled; codes 103 and 104 from onStart
		// get no reply here.
		switch (requestCode) {
		case 101:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// A true rationale means the prompt can still appear, so a plain explanation is
				// shown. False after a denial means the user chose not to be asked again, so the
				// dialog points to settings. A granted or cancelled result shows nothing.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DialogUtils
							.showOkDialog(
									this,
									getString(StringIds.storage_permission_not_granted),
									getString(StringIds.app_name)
											+ getString(StringIds.promote_storage_permission));
				} else {
					// No permission granted and cannot re-request via normal
					// request permission dialog
					DialogUtils
							.showSettingsDialog(
									this,
									getString(StringIds.storage_permission_not_granted),
									getString(StringIds.app_name)
											+ getString(StringIds.promote_storage_permission)
											+ getString(StringIds.promote_setting_activity));
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseApplication app = (BaseApplication) getApplication();
		// Sends a Google Analytics screen view named Login through the application's Tracker each
		// time the activity resumes.
		Tracker tracker = app.getTracker();
		tracker.setScreenName("Login");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// These checks run on every start. With both storage and location missing, a combined
		// request uses code 104, and each separate check below still issues its own request: 101
		// for storage and 103 for location.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_FINE_LOCATION },
					104);
		}

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					101);
		}
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					103);
		}

	}

	public void passwordRecovery(View view) {
		// Opens PasswordRecoveryActivity; the public View signature fits a layout onClick
		// attribute.
		Intent intent = new Intent(this, PasswordRecoveryActivity.class);
		startActivity(intent);
	}
}
