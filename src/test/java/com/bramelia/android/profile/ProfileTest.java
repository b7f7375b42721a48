package com.bramelia.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.profile.model.ProfileResponse;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Issue 14: the profile screen, its photo, and log out or deactivate from it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String PROFILE = "api.ebookhub/api/user_profile";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The database outlives a test in this process, as it outlives a screen in the app.
        database(() -> {
            ProfileDatabase.getInstance(app).clearAllTables();
            return null;
        });
    }

    private static Account alice(String loginKey) {
        return new Account("1001", null, "reader.alice", null, null, "WDFzRnloZGp6cWNIVjMxYlhTd2dQUT09", loginKey, null, null, null);
    }

    private static Account alice() {
        return alice("34dededba3825943337c64994004a5bd");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private BooklistActivity openProfile(Account account) {
        BooklistActivity home = Robolectric.buildActivity(BooklistActivity.class,
                new Intent(app, BooklistActivity.class).putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(account))).setup().get();
        ((BottomNavigationView) home.findViewById(IdResources.bottom_navigation)).setSelectedItemId(IdResources.navigation_profile);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private <T> T database(Callable<T> query) throws Exception {
        // Room refuses queries on the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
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
            throw new IllegalStateException(e);
        }
    }

    private void keep(ProfileResponse profile, long ageMinutes) throws Exception {
        profile.setLastRefresh(new Date(System.currentTimeMillis() - ageMinutes * 60 * 1000));
        database(() -> {
            ProfileDatabase.getInstance(app).profileDao().saveProfile(profile);
            return null;
        });
    }

    @Test
    public void profileShowsNameCountsBadgeBooksReviewsAndWeeklyChart() throws Exception {
        BooklistActivity home = openProfile(alice());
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
        assertEquals("2", chart.getXAxis().getValueFormatter().getAxisLabel(1, chart.getXAxis()));
    }

    @Test
    public void keptProfileIsFetchedAgainOnlyWhenOlderThanThreeMinutes() throws Exception {
        openProfile(alice());
        waitFor(() -> keptProfile() != null);
        ProfileResponse kept = keptProfile();
        // The lists and objects went through the converters into the row and back.
        assertEquals(48, kept.getThisWeek().getPagesRead());
        assertEquals(1, kept.getHealthReport().size());
        assertEquals("The Lighthouse Cat", kept.getBookProgress().get(0).getTitle());

        keep(kept, 2);
        openProfile(alice());
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo") == 2);
        assertEquals(1, StubServer.calls(PROFILE));

        keep(kept, 4);
        openProfile(alice());
        waitFor(() -> StubServer.calls(PROFILE) == 2);
    }

    @Test
    public void refusedLoginKeyShowsInternetRequired() throws Exception {
        BooklistActivity home = openProfile(alice("expired-login-key"));
        waitFor(() -> StubServer.calls(PROFILE) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        String required = home.getString(StringIds.internet_required);
        assertEquals(required, text(home, IdResources.readingAnalyticsTextView));
        assertEquals(required, text(home, IdResources.bookReviewsEmptyTV));
        assertEquals("", text(home, IdResources.nameTextView));
    }

    /** The device's media provider, as far as Intent turns a camera's file:// output into a scanned media URI for apps that target API 28. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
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
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        BooklistActivity home = openProfile(alice());
        ImageView photo = home.findViewById(IdResources.profileCircleImageView);
        Drawable placeholder = photo.getDrawable();
        waitFor(() -> photo.getDrawable() != placeholder && text(home, IdResources.nameTextView).length() > 0);
        Drawable first = photo.getDrawable();

        // The camera writes its shot where the app asked; the result carries no data.
        photo.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(shot.getPath()));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo/upload") == 1 && photo.getDrawable() != first);
        Drawable fromCamera = photo.getDrawable();

        // A picked image comes as the result's data.
        photo.performClick();
        chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        File picked = new File(app.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> StubServer.calls("api.ebookhub/api/users/photo/upload") == 2 && photo.getDrawable() != fromCamera);
    }

    /** Taps the item at the position in the pop-up menu on screen. */
    private void choose(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void logOutOrDeactivateFromTheProfileMenu() throws Exception {
        alice().save(app);
        Account.setSignedIn(app, "1001");
        BooklistActivity home = openProfile(alice());
        Toolbar toolbar = home.findViewById(IdResources.toolbar);
        toolbar.getMenu().performIdentifierAction(IdResources.profile_item_logout, 0);
        choose(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Account.getSignedIn(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        BooklistActivity again = openProfile(alice());
        toolbar = again.findViewById(IdResources.toolbar);
        toolbar.getMenu().performIdentifierAction(IdResources.profile_item_logout, 0);
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> StubServer.calls("api.ebookhub/api/logout") == 1 && Account.getAccount(app, "1001") == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
