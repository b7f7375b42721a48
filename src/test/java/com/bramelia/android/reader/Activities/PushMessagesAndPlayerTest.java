/*
 * Checks that a messaging event reaches MyFirebaseMessagingService and posts a notification whose
 * tap runs SplashScreenActivity and lands on the store page named by the redirect extras. It also
 * checks that those extras are passed on only as a pair and survive a relaunch from recents, that
 * a data-only message posts nothing, that a new token reaches the server, and that PlayerActivity
 * keeps its position across pause and resume. message builds the event intents and post hands them
 * to the service and returns notification 0. setUp starts the server and signs the account in
 * before each test.
 */
package com.bramelia.android.reader.Activities;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.booklist.Fragments.BooklistStoreFragment;
import com.bramelia.android.service.MyFirebaseMessagingService;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Issue 16: push messages, the messaging token and the chapter video player. Nothing in the app
 * starts PlayerActivity, so its test starts it directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesAndPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        startServer();
        // Signing in lets the splash tap go on to home, and lets the token upload carry the login
        // key.
        keepSignedIn(alice());
    }

    @Test
    public void pushMessageIsShownAndItsTapOpensTheStorePageItNames() {
        Intent event = message("category", "science").setPackage(app.getPackageName());
        // Resolving the event with the app's package set proves the manifest routes it to this
        // service.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Notification shown = post(event);

        assertEquals("New books", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten new titles", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent inside the PendingIntent without firing it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        Fragment store = current(homeAfterSplash(tap));
        assertTrue(store instanceof BooklistStoreFragment);
        WebView page = store.getView().findViewById(IdResources.booklist_store_fragment_webview);
        // The URL puts redirect_to before redirect_type: "science" and "category" give a path
        // ending "/science/category".
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/science/category"));
    }

    @Test
    public void redirectExtrasAreHandedOnAsAPairAndSurviveARelaunchFromRecents() {
        // The message has redirect_type but no redirect_to, so neither extra is put on the tap
        // intent.
        assertFalse(shadowOf(post(message("category", null)).contentIntent).getSavedIntent().hasExtra("redirect_type"));

        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from recents, where the extras are
        // still on the splash intent and must reach home.
        Intent recents = new Intent(app, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                .putExtra("redirect_type", "category").putExtra("redirect_to", "science");
        Intent home = afterSplash(recents);
        assertEquals("category", home.getStringExtra("redirect_type"));
        assertEquals("science", home.getStringExtra("redirect_to"));
    }

    @Test
    public void dataOnlyPushMessageIsTakenWithoutANotification() {
        // With no gcm.notification title or body extras, the service must take the data without
        // posting anything.
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("redirect_type", "category").putExtra("redirect_to", "science");
        assertNull(post(dataOnly));
    }

    @Test
    public void newMessagingTokenReachesTheServerWithTheLoginKey() throws Exception {
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-token-2");
        // startCommand hands the token intent to the created service, which sends it to the server
        // off the calling thread.
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);

        waitFor(500, 20, () -> StubServer.messagingToken("1001") != null);
        assertEquals("device-token-2", StubServer.messagingToken("1001"));
    }

    @Test
    public void chapterVideoKeepsItsPositionAcrossPauseAndResumeAndIsReleased() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        // The player field is read directly so the instance can be compared after resume.
        SimpleExoPlayer first = controller.get().player;
        // The clock is advanced 3000 ms, so playback reaches at least that position before the
        // pause.
        idleFor(3000);

        controller.pause().stop();
        // Stopping releases the player and clears the field, while first stays readable.
        assertNull(controller.get().player);
        long kept = first.getCurrentPosition();
        assertTrue(kept >= 3000);
        idleFor(2000);
        // The released player no longer advances: 2000 ms more idle leaves its position unchanged.
        assertEquals(kept, first.getCurrentPosition());

        controller.start().resume();
        // Resume builds a new player and starts it at the kept position.
        assertNotSame(first, controller.get().player);
        assertEquals(kept, controller.get().player.getCurrentPosition());
    }

    private static Intent message(String redirectType, String redirectTo) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "New books").putExtra("gcm.notification.body", "Ten new titles")
                .putExtra("redirect_type", redirectType);
        // A null redirectTo leaves the extra out, which the pair test relies on.
        return redirectTo == null ? event : event.putExtra("redirect_to", redirectTo);
    }

    private Notification post(Intent event) {
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        // The service posts under id 0; the call returns null when nothing was posted, as the
        // data-only test expects.
        return notification(0);
    }
}
