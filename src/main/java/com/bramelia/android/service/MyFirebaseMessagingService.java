package com.bramelia.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.h_2;

import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.account.Account;
import com.bramelia.android.network.RetrofitClient;
import com.bramelia.android.network.TokenApi;
import com.bramelia.android.response.StatusResponse;
import com.bramelia.android.util.PreferenceUtils;
import com.google.firebase.crashlytics.c_2;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.q;

import java.io.IOException;

import k.w;

import n.d_2;
import n.f_2;
import n.t;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private TokenApi api;

    /**
     * Created once per service instance and reused by every token registration.
     */
    public MyFirebaseMessagingService() {
        api = RetrofitClient.getRetrofit().a(TokenApi.class);
    }

    /**
     * Sends the messaging token with the signed-in account's school name as login_key. Failures
     * are reported through Crashlytics. An unsuccessful response only logs its error body, and
     * nothing is retried.
     */
    private void registerToken(final String token, final String schoolName) {
        w.a requestBodyBuilder = new w.a();
        requestBodyBuilder.a(w.h);
        requestBodyBuilder.a("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789");
        requestBodyBuilder.a("login_key", schoolName);
        requestBodyBuilder.a("messaging_token", token);
        w requestBody = requestBodyBuilder.a();
        api.requestMessagingToken(requestBody).a(new f_2<StatusResponse>() {
            @Override
            public void a(d_2<StatusResponse> call, Throwable t) {
                c_2.a().a(t);
            }

            @Override
            public void a(d_2<StatusResponse> call, t<StatusResponse> response) {
                if (response.d()) {
                    Log.d("MyFirebaseMessagingServ", "onResponse: " + response.a());
                } else
                    try {
                        if (response.c() != null)
                            Log.d("MyFirebaseMessagingServ", "onResponse: " + response.c().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            }
        });
    }

    private void showNotification(q remoteMessage) {
        // The request code comes from the current time, cast to int, so each notification gets its
        // own PendingIntent. With FLAG_UPDATE_CURRENT, a repeated code would overwrite the earlier
        // intent's redirect extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), createIntent(remoteMessage), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notificationColor = d.h.e.c.f_2.a(getResources(), com.bramelia.android.ColorRes.notification, null);

        // Channel id 10001 must match the channel created below. On Android O and later, a
        // notification posted to a channel that does not exist is not shown.
        h_2.e_2 mBuilder =
                new h_2.e_2(this, "10001")
                        .b(remoteMessage.v().b())
                        .a((CharSequence) remoteMessage.v().a())
                        .a(true)
                        .e(com.bramelia.android.DrawableRes.ic_notification)
                        .a(notificationColor)
                        .a(soundUri)
                        .a(new long[]{1000, 1000, 1000, 1000, 1000})
                        .a(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does not reset it, so running this for every
        // message does no harm.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("10001", "default", importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Fixed id 0, so each new message replaces the previous notification instead of stacking.
        mNotificationManager.notify(0, mBuilder.a());

    }

    private Intent createIntent(q remoteMessage) {
        // The redirect extras are added only when both keys are present, so SplashScreenActivity
        // gets both or neither.
        Intent intent = new Intent(this, SplashScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String redirectType = remoteMessage.o().get("redirect_type");
        String redirectTo = remoteMessage.o().get("redirect_to");
        if (redirectType != null && redirectTo != null)
            intent.putExtra("redirect_type", redirectType).putExtra("redirect_to", redirectTo);
        return intent;
    }

    /**
     * Returns null when no stored account matches the signed-in tag. The new token is then not
     * registered.
     */
    private String getLoginKey() {
        String signedInAccountTag = PreferenceUtils.getString(getApplicationContext(), "LOGIN_TAG_SIGNEDIN", null);
        Account signedInAccount = PreferenceUtils.getObject(getApplicationContext(), Account.class, signedInAccountTag);
        if (signedInAccount != null)
            return signedInAccount.schoolName;
        return null;
    }

    @Override
    public void a(q remoteMessage) {
        super.a(remoteMessage);
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.r());

        // Check if message contains a data payload.
        if (remoteMessage.o().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.o());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.v() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.v().a());
        }

        showNotification(remoteMessage);
    }

    @Override
    public void b(String token) {
        Log.d("MyFirebaseMessagingServ", "onNewToken: " + token);

        String schoolName = getLoginKey();
        if (schoolName != null)
            registerToken(token, schoolName);
    }


}
