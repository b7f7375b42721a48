/*
 * Drives the home screen's profile tab under Robolectric and checks what it shows, when the kept
 * profile row is reused or fetched again, photo changes from the camera or the gallery, the
 * permission request, and log-out or deactivation from the menu. setUp starts the server and
 * empties Glide and the profile database before each test. Screens open through profileScreen,
 * which records them so closeScreens can tear them down. The kept row is read and aged through
 * database, which runs Room work on a worker thread. Call counts from StubServer show whether the
 * app fetched or uploaded.
 */
package com.bramelia.android.profile;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.R;
import com.bramelia.android.StringIds;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.profile.model.ProfileResponse;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Issue 14: the profile screen, its photo, and log out or deactivate from it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Path key passed to StubServer.calls to count profile fetches; the caching test compares its
     * count before and after aging the row.
     */
    private static final String PROFILE = "api.ebookhub/api/user_profile";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The test's screens, closed after it: the database outlives them, and a screen left open would take the next test's changes in a context that has ended. */
    private final List<ActivityController<BooklistActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startServer();
        // Glide, like the database, outlives a test; its caches would show the last test's photo.
        Glide.tearDown();
        // Granted up front so that tapping the photo goes straight to the chooser;
        // firstLaunchAsksForAllMissingPermissionsInOneRequest denies them again for its own run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The database outlives a test in this process, as it outlives a screen in the app.
        database(() -> {
            // Emptying every table means keptProfile starts as null, so the first open of a test
            // must fetch from the server.
            ProfileDatabase.getInstance(app).clearAllTables();
            return null;
        });
    }

    @After
    public void closeScreens() {
        for (ActivityController<BooklistActivity> screen : screens) {
            // Walks each screen back from resumed, where setup() leaves it, so every one ends
            // destroyed before the next test clears the database.
            screen.pause().stop().destroy();
        }
    }

    private static Account alice(String loginKey) {
        return TestSupport.alice(null, loginKey, null);
    }

    private static Account alice() {
        return alice(ALICE_LOGIN_KEY);
    }

    /** Home, signed in as the account, on its profile tab; closed after the test. */
    private ActivityController<BooklistActivity> profileScreen(Account account) {
        // setup() creates, starts and resumes the activity with the account in its intent; it is
        // recorded before navigating so closeScreens still reaches it if navigate or idle throws.
        ActivityController<BooklistActivity> screen = Robolectric.buildActivity(BooklistActivity.class,
                withAccount(new Intent(app, BooklistActivity.class), account)).setup();
        screens.add(screen);
        // The tab switch and the idle that follows let the fragment's posted work run before any
        // test reads its views.
        navigate(screen.get(), IdResources.navigation_profile);
        idle();
        return screen;
    }

    private BooklistActivity openProfile(Account account) {
        return profileScreen(account).get();
    }

    private <T> T database(Callable<T> query) throws Exception {
        // Room refuses queries on the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the query finishes, and a new executor is made for each call and
            // shut down in finally, even when the query throws.
            return executor.submit(query).get();
        } finally {
            executor.shutdown();
        }
    }

    /** Alice's kept profile row, whatever its age, or null. */
    private ProfileResponse keptProfile() {
        try {
            return database(() -> ProfileDatabase.getInstance(app).profileDao().profileForDate(1001, new Date(0)));
        } catch (Exception e) {
            // The wrap lets keptProfile be called with no throws clause, including from inside
            // waitFor conditions.
            throw new IllegalStateException(e);
        }
    }

    private void keep(ProfileResponse profile, long ageMinutes) throws Exception {
        // The stamp is counted back from now: 2 minutes is 120,000 ms ago, within three minutes; 4
        // minutes is 240,000 ms ago, past it.
        profile.setLastRefresh(new Date(System.currentTimeMillis() - ageMinutes * 60 * 1000));
        database(() -> {
            ProfileDatabase.getInstance(app).profileDao().saveProfile(profile);
            return null;
        });
    }

    @Test
    public void profileShowsNameCountsBadgeBooksReviewsAndWeeklyChart() throws Exception {
        BooklistActivity home = openProfile(alice());
        // The profile arrives asynchronously, so the test waits on the name first and reads the
        // other views once it is set.
        waitFor(() -> text(home, IdResources.nameTextView).equals("Alice Tan"));
        assertEquals("reader.alice", text(home, IdResources.usernameTextView));
        assertEquals("12", text(home, IdResources.todayValueTextView));
        assertEquals("240", text(home, IdResources.monthDaysValueTextView));
        assertEquals("3120", text(home, IdResources.lifetimeValueTextView));
        assertEquals("Bookworm", text(home, IdResources.badgeTextView));
        assertEquals(1, ((RecyclerView) home.findViewById(IdResources.booksRecyclerView)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) home.findViewById(IdResources.reviewsRecyclerView)).getAdapter().getItemCount());
        BarChart chart = home.findViewById(IdResources.chart);
        assertEquals(2, chart.getData().getEntryCount());
        // X value 1 is labelled "2", so the axis labels run one past the entry index.
        assertEquals("2", chart.getXAxis().getValueFormatter().getAxisLabel(1, chart.getXAxis()));
    }

    @Test
    public void keptProfileIsFetchedAgainOnlyWhenOlderThanThreeMinutes() throws Exception {
        openProfile(alice());
        // The first open fetches the profile and saves it; the lines below check the saved row
        // read back whole.
        waitFor(() -> keptProfile() != null);
        ProfileResponse kept = keptProfile();
        // The lists and objects went through the converters into the row and back.
        assertEquals(48, kept.getThisWeek().getPagesRead());
        assertEquals(1, kept.getHealthReport().size());
        assertEquals("The Lighthouse Cat", kept.getBookProgress().get(0).getTitle());

        // A two-minute-old row: the second open is seen through its photo call, and the profile
        // count must stay at 1, so the kept row was used.
        keep(kept, 2);
        openProfile(alice());
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo") == 2);
        assertEquals(1, StubServer.calls(PROFILE));

        // A four-minute-old row is past the bound, so the third open must make a second profile
        // call.
        keep(kept, 4);
        openProfile(alice());
        waitFor(() -> StubServer.calls(PROFILE) == 2);
    }

    @Test
    public void refusedLoginKeyShowsInternetRequired() throws Exception {
        BooklistActivity home = openProfile(alice("expired-login-key"));
        // The login key is refused on the one profile call; idle then lets the failure handling
        // update the views before they are read.
        waitFor(() -> StubServer.calls(PROFILE) == 1);
        idle();
        String required = home.getString(StringIds.internet_required);
        assertEquals(required, text(home, IdResources.readingAnalyticsTextView));
        assertEquals(required, text(home, IdResources.bookReviewsEmptyTV));
        // The name stays empty because nothing is filled in when the fetch is refused.
        assertEquals("", text(home, IdResources.nameTextView));
    }

    /** The device's media provider, as far as Intent turns a camera's file:// output into a scanned media URI for apps that target API 28. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The path comes back unchanged as a file URI, so the scanned URI points at the same
            // file the test wrote.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photoIsShownAndChangedFromTheCameraOrTheGallery() throws Exception {
        BooklistActivity home = openProfile(alice());
        ImageView photo = home.findViewById(IdResources.profileCircleImageView);
        // The photo shares the placeholder's state until the fetched one replaces it, which may already have happened.
        Drawable.ConstantState placeholder = home.getDrawable(R.drawable.profile_photo_placeholder).getConstantState();
        // Waiting on the name as well means the profile has loaded before the photo is tapped.
        waitFor(() -> photo.getDrawable() != null && photo.getDrawable().getConstantState() != placeholder && text(home, IdResources.nameTextView).length() > 0);
        Drawable first = photo.getDrawable();

        // The camera writes its shot where the app asked; the result carries no data.
        Intent chooser = takePhoto(home);
        // Taking the chooser off the started list lets the gallery half below get the newly
        // started one with getNextStartedActivityForResult.
        shadowOf(home).getNextStartedActivityForResult();
        // Null data is what a camera returns; the app must fall back to the output location it
        // chose.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        // The identity check against the first drawable shows that the uploaded shot replaced the
        // photo.
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo/upload") == 1 && photo.getDrawable() != first);
        Drawable fromCamera = photo.getDrawable();

        // A picked image comes as the result's data.
        photo.performClick();
        chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // A 30 by 30 image in the cache directory, a different size from the camera's 40 by 40,
        // passed as the result's data URI.
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo/upload") == 2 && photo.getDrawable() != fromCamera);
    }

    /** A camera app on the device, and the profile's photo tapped once it shows: the chooser started, the shot written where asked. */
    private Intent takePhoto(BooklistActivity home) throws Exception {
        waitFor(() -> text(home, IdResources.nameTextView).length() > 0);
        // Registered under the media store authority so the capture path can turn the camera's
        // file into a content URI.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // With an activity for ACTION_IMAGE_CAPTURE, the chooser puts the camera intent first in
        // EXTRA_INITIAL_INTENTS, and the test reads its EXTRA_OUTPUT.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        home.findViewById(IdResources.profileCircleImageView).performClick();
        // Peek leaves the request on the list, so callers can still take it or its requestCode
        // with getNextStartedActivityForResult.
        Intent chooser = shadowOf(home).peekNextStartedActivityForResult().intent;
        Uri shot = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a real JPEG at the requested path gives the upload a file to send.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(shot.getPath()));
        return chooser;
    }

    @Test
    public void cameraResultWithAnEmptyIntentUploadsTheShot() throws Exception {
        BooklistActivity home = openProfile(alice());
        // An empty intent rather than null must still lead the app to the shot at its output
        // location.
        shadowOf(home).receiveResult(takePhoto(home), Activity.RESULT_OK, new Intent());
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo/upload") == 1);
    }

    @Test
    public void cameraResultAfterTheScreenIsRecreatedUploadsTheShot() throws Exception {
        ActivityController<BooklistActivity> controller = profileScreen(alice());
        takePhoto(controller.get());
        // The request code is read before recreate and dispatched to the new instance's registry,
        // so the upload depends on the output location surviving recreation.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        controller.recreate();
        controller.get().getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK, null);
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo/upload") == 1);
    }

    @Test
    public void firstLaunchAsksForAllMissingPermissionsInOneRequest() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        BooklistActivity home = openProfile(alice());
        // All three permissions are denied, so one request must list them all, in the order
        // camera, read, write.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
    }

    /** The profile menu's log-out item, the choice at the position in its pop-up, and a yes. */
    private void logOutMenu(BooklistActivity home, int position) {
        // The log-out item opens a pop-up list; in logOutMenu position 0 logs out and position 1
        // deactivates, as the test below uses them.
        toolbarAction(home, IdResources.profile_item_logout);
        idle();
        ListView items = (ListView) find(latestPopup().getContentView(), v -> v instanceof ListView);
        // The item is clicked by position with no view; idle then lets the confirmation dialog
        // appear before confirmDialog.
        items.performItemClick(null, position, position);
        idle();
        confirmDialog();
    }

    @Test
    public void logOutOrDeactivateFromTheProfileMenu() throws Exception {
        // Kept signed in first, so the null check after logging out shows the app cleared the
        // account.
        keepSignedIn(alice());
        BooklistActivity home = openProfile(alice());
        logOutMenu(home, 0);
        idle();
        // Plain log-out clears the signed-in account and opens LoginActivity; its server call is
        // not checked.
        assertNull(Account.getSignedIn(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        BooklistActivity again = openProfile(alice());
        logOutMenu(again, 1);
        // Deactivation waits for both the logout call and the removal of the stored account before
        // LoginActivity is expected.
        waitFor(() -> StubServer.calls("api.ebookhub/api/logout") == 1 && Account.getAccount(app, "1001") == null);
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
