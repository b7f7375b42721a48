/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification payload becomes a
 * system notification that opens SplashScreenActivity, and a new messaging token is sent to the
 * server for the signed-in account. onNewToken gets the login key through getLoginKey and, only
 * when one exists, registerToken posts it through the TokenApi built in the constructor.
 * showNotification takes its PendingIntent from createIntent and creates the channel before
 * posting.
 */
package com.bramelia.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.account.Account;
import com.bramelia.android.network.RetrofitClient;
import com.bramelia.android.network.TokenApi;
import com.bramelia.android.response.StatusResponse;
import com.bramelia.android.util.PreferenceUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private TokenApi api;

    public MyFirebaseMessagingService() {
        api = RetrofitClient.getRetrofit().create(TokenApi.class);
    }

    /**
     * Sends the token as a multipart form on an asynchronous call; the outcome is only logged or
     * reported to Crashlytics, with no retry and no result for the caller.
     */
    private void registerToken(final String token, final String schoolName) {
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);
        requestBodyBuilder.addFormDataPart("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789");
        requestBodyBuilder.addFormDataPart("login_key", schoolName);
        requestBodyBuilder.addFormDataPart("messaging_token", token);
        MultipartBody requestBody = requestBodyBuilder.build();
        api.requestMessagingToken(requestBody).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                // Network and conversion failures end here, and the token stays unsent until
                // onNewToken runs again.
                FirebaseCrashlytics.getInstance().recordException(t);
            }

            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if (response.isSuccessful()) {
                    Log.d("MyFirebaseMessagingServ", "onResponse: " + response.body());
                } else
                    try {
                        // A non-2xx reply is logged with its error body; reading that body can
                        // throw IOException, which is only printed.
                        if (response.errorBody() != null)
                            Log.d("MyFirebaseMessagingServ", "onResponse: " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            }
        });
    }

    private void showNotification(RemoteMessage remoteMessage) {
        // The request code is the current time cast to int, so each notification gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT writes the latest extras into any PendingIntent
        // that matches.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), createIntent(remoteMessage), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notificationColor = ResourcesCompat.getColor(getResources(), com.bramelia.android.ColorRes.notification, null);

        // The channel id "10001" must match the channel created below, or Android O and later will
        // not show the notification. getNotification() is non-null here because onMessageReceived
        // calls this method only in that case.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "10001")
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSmallIcon(com.bramelia.android.DrawableRes.ic_notification)
                        .setColor(notificationColor)
                        .setSound(soundUri)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not add a second one, so repeating this
        // for every message still leaves one channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("10001", "default", importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id 0 makes each new notification replace the one before it rather than
        // stacking.
        mNotificationManager.notify(0, mBuilder.build());

    }

    private Intent createIntent(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, SplashScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String redirectType = remoteMessage.getData().get("redirect_type");
        String redirectTo = remoteMessage.getData().get("redirect_to");
        // Both redirect extras are added only when both keys are present; if either is missing,
        // the splash screen opens with neither.
        if (redirectType != null && redirectTo != null)
            intent.putExtra("redirect_type", redirectType).putExtra("redirect_to", redirectTo);
        return intent;
    }

    /**
     * Finds the login key in two steps: a stored tag names the signed-in account, and that tag is
     * the key the Account object is saved under. Returns null when no Account is found.
     */
    private String getLoginKey() {
        String signedInAccountTag = PreferenceUtils.getString(getApplicationContext(), "LOGIN_TAG_SIGNEDIN", null);
        Account signedInAccount = PreferenceUtils.getObject(getApplicationContext(), Account.class, signedInAccountTag);
        if (signedInAccount != null)
            return signedInAccount.loginKey;
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload. A data-only message shows nothing.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMessagingServ", "onNewToken: " + token);

        // Without a signed-in account the new token is neither sent nor stored, so it is dropped
        // here.
        String schoolName = getLoginKey();
        if (schoolName != null)
            registerToken(token, schoolName);
    }


}
