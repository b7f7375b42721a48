/*
 * Runs sign-in, registration, deactivation and sign-out against the server and Firebase, and
 * reports progress and outcomes through a LoginListener. The login and register methods check
 * their input, post form-encoded parameters with HttpPostTask and turn the reply into an Account
 * or an error type. The password and Facebook logins check accounts already stored on the device
 * before contacting the server. After a login, completeLogin saves the account, starts the
 * messaging-token sync and the Firebase custom-token sign-in in the background, and opens the home
 * screen. Sign-out clears the stored sign-in, the analytics and crash user ids and the Firebase
 * session, then returns to LoginActivity.
 */
package com.bramelia.android.loginhelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bramelia.android.AppStyles;
import com.bramelia.android.BaseApplication;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.account.AccountLibrary;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.util.HttpPostTask;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.network.RetrofitClient;
import com.bramelia.android.network.TokenApi;
import com.bramelia.android.response.JwtResponse;
import com.bramelia.android.response.StatusResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {

    /** Intent-extra key under which every screen passes the signed-in Account as Gson JSON. */
    public static final String ACCOUNT_EXTRA = "https://api.e-sentral.com/index.php/devlogin/login";
    /**
     * The context must be an Activity, because it is cast to open the login screen; this also
     * holds for callers that reach this method through the confirm dialog or the logout runnables.
     */
    public static void logout(Context context) {
        // get crashlytics
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // clear signed in
        Account.clearSignedIn(context);

        // reset analytics
        FirebaseAnalytics.getInstance(context).setUserId(null);

        // reset crashlytics
        crashlytics.setUserId(null);

        // sign out of firebase, so the next account gets its own custom token
        FirebaseAuth.getInstance().signOut();

        // open login screen
        LoginHelper.openLoginScreen((Activity) context);
    }

    /**
     * Empty fields fail at once with type 1 for username or 2 for password. A username equal to a
     * stored account's displayName, ignoring case, is verified with login_check. Any other
     * username goes to devlogin/login, which returns the account JSON. Both paths keep, as the
     * account token, the MD5 of a fixed prefix plus the password, so a later offline sign-in can
     * compare against it.
     */
    public static void loginWithPassword(final Context context, final LoginListener listener, String username, final String password, String deviceId) {
        if (username.equals("")) {
            listener.onError(1, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        if (password.equals("")) {
            listener.onError(2, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        List<Account> accounts = Account.getAccounts(context);
        for (Account account : accounts) {
            if (account.displayName.equalsIgnoreCase(username)) {
                // valid account!
                listener.showLoading();

                HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {
                    @Override
                    public void onResult(String result, String errorMsg) {
                        listener.hideLoading();
                        // A null result means the request failed, so the password is checked
                        // offline instead. Its prefixed MD5 must equal the token stored at an
                        // earlier sign-in: a token saved from password "abc" accepts only "abc"
                        // again.
                        if (result == null ) {
                            // compare password
                            String hash = AppUtils.md5("qwerty1234" + password);
                            if (hash.equals(account.token)) {
                                listener.onSuccess(account);
                            } else {
                                listener.onError(3, context.getString(StringIds.login_authenticate_error_invalid));
                            }
                        } else {
                            // "true" means the server accepted the password, and the hash is
                            // recomputed and stored so that the next offline check uses this
                            // password. "false" is a rejection, and any other text is reported as
                            // a server error.
                            if (result.equals("true")) {
                                // generate the lib token
                                // for offline use
                                String hash = AppUtils.md5("qwerty1234" + password);
                                account.setToken(hash);

                                listener.onSuccess(account);
                            } else if (result.equals("false")) { // invalid
                                listener.onError(3, context.getString(StringIds.login_authenticate_error_invalid));
                            } else { // any other response
                                listener.onError(3, context.getString(StringIds.login_authenticate_error_server));
                            }
                        }
                    }
                };
                String param = new Uri.Builder()
                        .appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("device_id", deviceId)
                        .build()
                        .getEncodedQuery();

                new HttpPostTask(param, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.ebookhub.example/index.php/api2/login_check");

                // Only the first stored account that matches is tried, and the devlogin request
                // below is not sent for it.
                return;
            }
        }

        listener.showLoading();

        // unmatched up to this point, call api
        HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {
            @Override
            public void onResult(String result, String errorMsg) {
                // hide loading
                listener.hideLoading();

                // The server replies with the plain markers "failed" or "full login", or else with
                // account JSON. A reply that is not JSON, or that lacks a field, ends in the catch
                // below as a server error of type 3.
                if (result == null) { // failed in http request
                    listener.onError(3, context.getString(StringIds.common_error_msg));
                } else {
                    if (result.equals("failed")) { // invalid
                        listener.onError(3, context.getString(StringIds.login_authenticate_error_invalid));
                    } else if (result.equals("full login")) { // full login
                        listener.onError(3, context.getString(StringIds.login_authenticate_error_full));
                    } else {
                        try {
                            // generate the lib token
                            // for offline use
                            String hash = AppUtils.md5("qwerty1234" + password);

                            // fbUserId is null, so this account later shows the regular-user icon
                            // in AccountAdapter.
                            Account account = parseAccount(new JSONObject(result), hash, null);

                            listener.onSuccess(account);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(3, context.getString(StringIds.login_authenticate_error_server));
                        }
                    }
                }
            }
        };

        String param = new Uri.Builder()
                .appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .appendQueryParameter("device_id", deviceId)
                .build()
                .getEncodedQuery();

        new HttpPostTask(param, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.ebookhub.example/index.php/devlogin/login");

    }

    /**
     * The first stored account that has a Facebook id decides alone, with no request: if it equals
     * fbId the user is signed in, and any other id gives an invalid error. find_fb_user is called
     * only when no stored account has a Facebook id.
     */
    public static void loginWithFacebook(final Context context, final LoginListener listener, final String fbId, String email, String fullname, String deviceId) {
        // check if user id is set before
        List<Account> accounts = Account.getAccounts(context);
        for (Account acc : accounts) {
            String id = acc.facebookId;
            if (id != null) {
                if (fbId.equals(id)) {
                    // valid
                    listener.onSuccess(acc);
                } else {
                    listener.onError(3, context.getString(StringIds.login_authenticate_error_invalid));
                }

                return;
            }
        }

        // not yet logged in, call api
        listener.showLoading();
        String param = new Uri.Builder()
                .appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
                .appendQueryParameter("user_fbid", fbId)
                .appendQueryParameter("user_email", email)
                .appendQueryParameter("user_fullname", fullname)
                .appendQueryParameter("device_id", deviceId)
                .build()
                .getEncodedQuery();

        HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {
            @Override
            public void onResult(String result, String errorMsg) {
                // hide loading
                listener.hideLoading();

                if (result == null) { // failed in http request
                    listener.onError(3, context.getString(StringIds.common_error_msg));
                } else {
                    if (result.equals("failed")) { // invalid
                        listener.onError(3, context.getString(StringIds.login_authenticate_error_invalid));
                    } else if (result.equals("full login")) { // full login
                        listener.onError(3, context.getString(StringIds.login_authenticate_error_full));
                    } else {
                        try {
                            // A Facebook account stores the literal "FB" as its token instead of a
                            // password hash, and keeps fbId so AccountAdapter shows the Facebook
                            // icon.
                            Account account = parseAccount(new JSONObject(result), "FB", fbId);

                            listener.onSuccess(account);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(3, context.getString(StringIds.login_authenticate_error_server));
                        }
                    }
                }
            }
        };

        new HttpPostTask(param, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.ebookhub.example/index.php/devlogin/find_fb_user");
    }

    /**
     * Checks the fields in order and stops at the first failure, with an error type that names the
     * field. The types are 1 for username (8 to 20 characters), 2 for password (4 to 20), 7 for
     * the confirmation (same range, and equal to the password), 4 for email (must contain @), 5
     * for full name and 6 for contact number. For example, a 7-character username fails with type
     * 1 and the range message. On success the listener gets onSuccess(null), not an Account.
     */
    public static void registerNewUser(final Context context, final LoginListener listener, final String username, String password, String passwordConfirm, String email, String fullName, String contactNo) {
        // validate input fields
        if (username.equals("")) {
            listener.onError(1, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        if (username.length() < 8 || username.length() > 20) {
            listener.onError(1, context.getString(StringIds.login_newuser_error_range));
            return;
        }

        if (password.equals("")) {
            listener.onError(2, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        if (password.length() < 4 || password.length() > 20) {
            listener.onError(2, context.getString(StringIds.login_newuser_error_range));
            return;
        }

        if (passwordConfirm.equals("")) {
            listener.onError(7, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        if (passwordConfirm.length() < 4 || passwordConfirm.length() > 20) {
            listener.onError(7, context.getString(StringIds.login_newuser_error_range));
            return;
        }

        if (!password.equals(passwordConfirm)) {
            listener.onError(7, context.getString(StringIds.login_authenticate_error_password));
            return;
        }

        if (email.equals("")) {
            listener.onError(4, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        if (!email.contains("@")) {
            listener.onError(4, context.getString(StringIds.login_newuser_error_email));
            return;
        }

        if (fullName.equals("")) {
            listener.onError(5, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        if (contactNo.equals("")) {
            listener.onError(6, context.getString(StringIds.login_authenticate_error_field));
            return;
        }

        listener.showLoading();

        Uri.Builder builder = new Uri.Builder()
                // common params
                .appendQueryParameter("username", username)
                .appendQueryParameter("email", email)
                .appendQueryParameter("password", password);

        // For this one package name the request carries a library id and a hash instead of the api
        // signature, and it leaves out the full name and contact number.
        if (context.getPackageName().equalsIgnoreCase("com.bramelia.PNMreader")) {
            Log.d("PNM special handling", "true");

            builder.appendQueryParameter("library_id", "7");

            String apiKey = "YOUR_PNM_API_KEY";

            // sign the request with the api key
            String contentToHash = builder.build().getEncodedQuery()
                    .replace("=", "\":\"").replace("[","{").replace("]","}");
            // The hash covers only the parameters added so far, so it must be computed before the
            // hash parameter itself is appended. First the query is rewritten:
            // "username=ab&email=x" becomes username":"ab&email":"x. The key is then prefixed and
            // the MD5 taken.
            String hash = AppUtils.md5(apiKey + contentToHash);

            builder.appendQueryParameter("hash", hash);
        } else {
            // default params
            builder.appendQueryParameter("api_signature", "YOUR_API_SIGNATURE");
            builder.appendQueryParameter("fullname", fullName);
            builder.appendQueryParameter("contact_no", contactNo);
        }

        HttpPostTask.HttpCallback callback = new HttpPostTask.HttpCallback() {
            @Override
            public void onResult(String result, String errorMsg) {
                // hide the loading dialog
                listener.hideLoading();

                Log.d("newuser api result:", String.valueOf(result));

                if (result == null) {
                    listener.onError(3, context.getString(StringIds.common_error_msg));
                } else {
                    // if result contains the string error
                    if (result.contains("error")) {
                        // Any reply that contains the text "error" counts as a failure. If the
                        // reply is not JSON or has no error key, msg stays empty and onError still
                        // receives type 3.
                        String msg = "";
                        try {
                            msg = new JSONObject(result).getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // error with new user
                        listener.onError(3, msg);
                    } else {
                        // Registration does not sign the user in, so listeners must handle a null
                        // account here.
                        listener.onSuccess(null);
                    }
                }
            }
        };

        String query = builder.build().getEncodedQuery();
        Log.d("api:", context.getString(StringIds.api_newuser));

        // This call uses execute, so unlike the other requests in this class it runs on
        // AsyncTask's serial executor.
        new HttpPostTask(query, callback)
                .execute(context.getString(StringIds.api_newuser));
    }

    /**
     * An entry missing lib_id, name or url is skipped after its stack trace is printed, so the
     * list can be shorter than the array. An empty array gives an empty list.
     */
    private static ArrayList<AccountLibrary> parseLibraries(JSONArray array) {

        ArrayList<AccountLibrary> libraries = new ArrayList<>();

        for (int i = 0, len = array.length(); i < len; i++) {

            try {
                String libraryId = array.getJSONObject(i).getString("lib_id");
                String libraryName = array.getJSONObject(i).getString("name");
                String libraryUrl = array.getJSONObject(i).getString("url");
                libraries.add(new AccountLibrary(libraryId, libraryName, libraryUrl));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return libraries;
    }

    /**
     * The progress dialog is shown before the request starts, and LogoutCallback or the runnables
     * it starts dismiss it on every outcome. The server identifies the session to end by the
     * account's loginKey.
     */
    public static void logoutAccount(final Context context, final Account account) {
        // build query
        String param = new Uri.Builder()
                .appendQueryParameter("login_key", account.loginKey)
                .build()
                .getEncodedQuery();

        // show progress dialog
        ProgressDialog progressDialog = DialogUtils.createProgressDialog(context, context.getString(StringIds.login_deactivate_loading));

        HttpPostTask.HttpCallback callback = new LogoutCallback(progressDialog, context, account);

        progressDialog.show();
        new HttpPostTask(param, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.ebookhub.example/index.php/api/logout");
    }

    /**
     * Cancel only closes the dialog; OK runs logoutAccount for the given account, so the context
     * must be an Activity for the sign-out that follows.
     */
    public static void confirmDeactivate(final Context context, final Account account) {
        // show confirm deactivate dialog
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(context, AppStyles.AlertDialogCustoms)
                .setTitle(context.getString(StringIds.login_deactivate_title))
                .setMessage(context.getString(StringIds.login_deactivate_msg))
                .setPositiveButton(context.getString(StringIds.common_ok), (dialog, which) -> LoginHelper.logoutAccount(context, account))
                .setNegativeButton(context.getString(StringIds.common_cancel), (dialog, which) -> {

                })
                .show();
    }

    /**
     * Only the positive button signs out, and logout casts the context to an Activity.
     */
    public static void confirmLogout(final Context context) {
        // show confirm logout dialog
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(context, AppStyles.AlertDialogCustoms)
                .setTitle(context.getString(StringIds.login_logout_title))
                .setMessage(context.getString(StringIds.login_logout_msg))
                .setPositiveButton(context.getString(StringIds.common_yes), (dialog, which) -> LoginHelper.logout(context))
                .setNegativeButton(context.getString(StringIds.common_cancel), (dialog, which) -> {

                })
                .show();
    }

    /**
     * Adds the account as Gson JSON, the device UUID and the site tag as extras. It clears the
     * task so Back cannot return to the login screens, then finishes the calling activity.
     */
    private static void startMainActivity(final Activity activity, Intent intent, final Account account, String siteTag) {
        intent.putExtra(ACCOUNT_EXTRA, new Gson().toJson(account));
        intent.putExtra("SECRETE", AppUtils.getDeviceUuid(activity));
        intent.putExtra("SITELOAD_TAG", siteTag);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Both Task listeners are bound to the activity. The messaging token is sent together with the
     * account's loginKey. A server error body is only logged and a network failure goes to
     * Crashlytics, so the login result never depends on this call.
     */
    private static void syncFcmToken(Activity activity, Account account) {
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        task.addOnSuccessListener(activity, result -> {
            String messagingToken = result.getToken();

            TokenApi tokenApi = RetrofitClient.getRetrofit().create(TokenApi.class);

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            multipartBuilder.addFormDataPart("api_signature", "YOUR_API_SIGNATURE");
            multipartBuilder.addFormDataPart("login_key", account.loginKey);
            multipartBuilder.addFormDataPart("messaging_token", messagingToken);

            Call<StatusResponse> call = tokenApi.requestMessagingToken(multipartBuilder.build());
            call.enqueue(new Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                    if (response.isSuccessful()) {
                        Log.d("LoginHelper", "syncFCM onResponse: " + response.body().getStatus());
                    } else {
                        try {
                            if (response.errorBody() != null) {
                                Log.d("LoginHelper", "syncFCM onResponse: " + response.errorBody().string());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<StatusResponse> call, Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            });
        });
        task.addOnFailureListener(activity, Throwable::printStackTrace);
    }

    /**
     * The token sync and the custom-token request run in the background and do not delay the home
     * screen. The account is saved before this activity is replaced.
     */
    public static void completeLogin(final Activity activity, final Account account, Bundle bundle, String siteTag) {
        // attempt to sync fcm token
        syncFcmToken(activity, account);

        // save this new account
        account.save(activity);

        Log.d("LoginHelper", "userId: " + account.username);

        fetchCustomToken(account);

        // go to home screen
        openHomeScreen(activity, account, bundle, siteTag);
    }

    /**
     * The request is skipped while any Firebase user is signed in. Only a successful response with
     * a non-null body leads to signInWithCustomToken, and network failures are recorded in
     * Crashlytics.
     */
    private static void fetchCustomToken(Account account) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            return;
        }

        TokenApi tokenApi = RetrofitClient.getRetrofit().create(TokenApi.class);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("api_signature", "YOUR_API_SIGNATURE");
        multipartBuilder.addFormDataPart("login_key", account.loginKey);

        Call<JwtResponse> call = tokenApi.requestJwt(multipartBuilder.build());
        call.enqueue(new Callback<JwtResponse>() {
            @Override
            public void onResponse(Call<JwtResponse> call, Response<JwtResponse> response) {
                if (response.isSuccessful()) {
                    JwtResponse body = response.body();
                    if (body != null) {
                        Log.d("LoginHelper", "response.body: " + body.toString());
                        signInWithCustomToken(body.getToken(), auth);
                    } else {
                        try {
                            if (response.errorBody() != null) {
                                Log.d("LoginHelper", response.code() + " " + response.errorBody().string());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JwtResponse> call, Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    /**
     * A null or empty token is only logged. A failed task reaches both the complete listener and
     * the failure listener, so it is logged twice and recorded once in Crashlytics.
     */
    private static void signInWithCustomToken(String customToken, FirebaseAuth firebaseAuth) {
        if (customToken != null && !customToken.isEmpty()) {
            Task<AuthResult> task = firebaseAuth.signInWithCustomToken(customToken);
            task.addOnCompleteListener(result -> {
                if (result.isSuccessful()) {
                    Log.d("LoginHelper", "signInWithCustomToken: success "
                            + Objects.requireNonNull(result.getResult()).getUser());
                } else {
                    Log.d("LoginHelper", "signInWithCustomToken: failure", result.getException());
                }
            });
            task.addOnFailureListener(exception -> {
                Log.d("LoginHelper", "signInWithCustomToken: failed" + exception);
                FirebaseCrashlytics.getInstance().recordException(exception);
            });
            task.addOnCanceledListener(() -> Log.d("LoginHelper", "signInWithCustomToken: canceled"));
        } else {
            Log.d("LoginHelper", "signInWithCustomToken: customToken is null or empty! " + customToken);
        }
    }

    /**
     * The current activity finishes right after it starts LoginActivity, with the path of any
     * opened link or file passed along as SITELOAD_TAG.
     */
    public static void openLoginScreen(Activity activity) {
        Intent login = new Intent(activity, LoginActivity.class);
        // hand an opened link or file on, so that it is not lost when the user must sign in first
        if (activity.getIntent() != null && activity.getIntent().getData() != null) {
            login.putExtra("SITELOAD_TAG", activity.getIntent().getData().getPath());
        }
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(login);
        activity.finish();
    }

    /**
     * The home activity class is read from the BaseApplication instance rather than fixed here.
     * Extras from bundle are copied first, and startMainActivity then writes its own keys, which
     * replace any keys with the same names.
     */
    private static void openHomeScreen(final Activity activity, final Account account, Bundle bundle, String siteTag) {
        // get it from application class
        Class mainActivityClass = ((BaseApplication) activity.getApplication()).mainActivityClass;

        Intent intent = new Intent(activity, mainActivityClass);
        if (null != bundle) {
            intent.putExtras(bundle);
        }

        LoginHelper.startMainActivity(activity, intent, account, siteTag);
    }

    /**
     * Every listed field and the lib array must be present, or a JSONException propagates and the
     * caller reports a server error. loginToken is either the password hash or "FB", and fbUserId
     * is null for password accounts.
     */
    private static Account parseAccount(JSONObject obj, String loginToken, String fbUserId) throws JSONException {
        String id = obj.getString("id");
        String username = obj.getString("username");
        String loginKey = obj.getString("login_key");
        String encryptKey = obj.getString("encrypt_key");
        String fullName = obj.getString("fullname");
        String email = obj.getString("email");
        String contactNo = obj.getString("contact_no");
        ArrayList<AccountLibrary> libraries = parseLibraries(obj.getJSONArray("lib"));

        return new Account(id, loginToken, username, contactNo, email, encryptKey, loginKey, fullName, fbUserId, libraries);
    }

    /**
     * The onError types are 1 username, 2 password, 3 server or credential failure, 4 email, 5
     * full name, 6 contact number and 7 password confirmation. showLoading and hideLoading
     * surround every server request in LoginHelper.
     */
    public interface LoginListener {
        void onSuccess(Account account);

        void onError(int type, String msg);

        void showLoading();

        void hideLoading();
    }
}
