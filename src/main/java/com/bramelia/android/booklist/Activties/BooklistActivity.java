/*
 * Hosts the signed-in user's main screens, switching fragments in one content area from the bottom
 * navigation and from launch extras. onCreate reads the account from a JSON extra and tags
 * analytics and crash reports with its username. It then handles, in order, a siteload tag (book
 * import or subscribe), the start fragment, cached book loading, a store redirect, a beacon
 * request and a pending book id. Loaded books are kept in the public books field and passed on
 * through the public callback, and a pending book id is opened once a loaded list contains it.
 * showFragment tags every shown fragment "current_fragment", which openStoreBook and
 * onActivityResult look up. The activity also answers storage, camera and location permission
 * results and, for one app name, pins the task in lock mode on beacon broadcasts.
 */
package com.bramelia.android.booklist.Activties;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bramelia.android.BoolIds;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.Fragments.BookFairFragment;
import com.bramelia.android.booklist.Fragments.BooklistHomeFragment;
import com.bramelia.android.booklist.Fragments.BooklistStoreFragment;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookImporter;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.account.Account;
import com.bramelia.android.profile.ProfileFragment;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.bramelia.android.util.TooltipHelper;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;

import kotlin.Unit;

public class BooklistActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public Account account;
    public BookListController controller;
    /**
     * When non-null, receives the controller's load results after this activity has updated books.
     */
    public BookListController.BookListCallback callback;
    public ArrayList<Book> books;

    private FirebaseAnalytics analytics;
    private BottomNavigationView bottomNavigation;
    private ActionMode actionMode;

    private String appName;
    /**
     * A book id taken from the siteload tag and waiting to be opened; it is cleared once a loaded
     * list contains it.
     */
    private String pendingBookId = null;
    private boolean subscribed = false;
    private boolean tabsInitialized = true;

    private SwitchCompat beaconSwitch;

    /**
     * An intent carrying BEACON_TAG_BROADCAST pins the app with startLockTask; an intent without
     * it leaves lock mode, but only if lock mode is active. The receiver is registered only while
     * resumed and only for one app name.
     */
    private BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("BEACON_TAG_BROADCAST");
            if (response != null) {
                Log.d("BooklistActivity", "Broadcast onReceive: received");
                startLockTask();

            } else {
                if (isLockTaskActive())
                    stopLockTask();
            }
        }
    };

    @Override
    public void onBackPressed() { // dont go back
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.booklist_activity);
        bottomNavigation = findViewById(IdResources.bottom_navigation);
        // Lowercased once here; the start fragment choice and the receiver checks in onResume and
        // onPause compare against it ignoring case.
        appName = getResources().getString(StringIds.app_name).toLowerCase();

        analytics = FirebaseAnalytics.getInstance(this);

        if (getResources().getBoolean(BoolIds.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // GET EXTRAS
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // The account extra must be present; its username becomes the signed-in user and the user
        // id for analytics and crash reports.
        account = new Gson().fromJson(getIntent().getExtras().getString("https://api.e-sentral.com/index.php/devlogin/login"), Account.class);
        Account.setSignedIn(this, account.username);
        analytics.setUserId(account.username);
        firebaseCrashlytics.setUserId(account.username);


        // handleSiteload must run before readSiteloadTag: it consumes a pdf or epub tag so that
        // readSiteloadTag finds no tag left to take as a book id.
        handleSiteload();
        setupNavigation();
        setupController();
        handleRedirect();
        handleBeaconIntent();
        readSiteloadTag();

        // app rating prompt
        RatingDialog.Builder appRate = new RatingDialog.Builder(this);
        appRate.threshold(3);
        appRate.session(7);
        // The lambda implements a Kotlin function type, so it must return Unit.INSTANCE; clearing
        // the threshold only dismisses the dialog.
        appRate.onThresholdCleared((dialog, rate, declined) -> {
                dialog.dismiss();
                return Unit.INSTANCE;
        });
        appRate.build().show();
    }

    /**
     * Creates the controller with a listener that stores loaded books and forwards results, then
     * asks it to load from its cache if one exists.
     */
    private void setupController() {
        BookListController.BookListCallback listener = new BookListController.BookListCallback() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onSynopsisReceived() {
            }

            @Override
            public void onBooksLoaded(ArrayList<Book> docs) {
                // A null list is logged and ignored, which leaves books and the pending id
                // unchanged.
                if (docs != null) {
                    books = docs;
                    if (pendingBookId != null) {
                        // The id is retried on each later load until a match is found; for
                        // example, a pending "12345" stays pending against a list without that id.
                        boolean succeed = openMatchingBook(pendingBookId);
                        pendingBookId = (succeed) ? null : pendingBookId;
                    }

                    if (callback != null) callback.onBooksLoaded(docs);

                } else {
                    Log.d("BooklistActivity", "onSuccess: booklist_items is null");
                }
            }

            @Override
            public void onLoadFailed(String message) {
                // After a failure, books is at least an empty list, so the field is non-null once
                // any load has finished.
                if (books == null) books = new ArrayList<>();
                if (callback != null) callback.onLoadFailed(message);
            }
        };

        // retrieve cached items
        controller = new BookListController(this, account, listener);
        controller.loadCachedIfExists();

    }

    /**
     * Both redirect extras must be non-null to open the store; if either is missing, the start
     * fragment stays in place.
     */
    private void handleRedirect() {
        Bundle extra = getIntent().getExtras();

        String type = extra.getString("redirect_type");
        String redirectTo = extra.getString("redirect_to");
        if (type == null || redirectTo == null) return;

        showFragment(BooklistStoreFragment.newInstance(type, redirectTo));
    }

    /**
     * Reads the beacon flag and a JSON BookRequest, then removes both extras from the activity's
     * intent so later reads of getIntent do not act on them again.
     */
    private void handleBeaconIntent() {
        boolean gotoBeacon = false;
        BookDownloadService.BookRequest request = null;

        Bundle args = getIntent().getExtras();
        if (args != null) {
            gotoBeacon = args.getBoolean("BEACON_TAG_STATE");
            String json = args.getString("TAG_BOOK");
            // Gson returns null for a null JSON string, so a missing TAG_BOOK extra means no
            // request.
            request = new Gson().fromJson(json, BookDownloadService.BookRequest.class);
            getIntent().removeExtra("BEACON_TAG_STATE");
            getIntent().removeExtra("TAG_BOOK");
        }

        // The beacon flag takes priority over a book request; a request opens its book only when
        // its position is 0, and other positions do nothing.
        if (gotoBeacon) {
            openBeacon();

        } else if (request != null) {
            BookActionHandler bookActionHandler = new BookActionHandler(this, account, null);
            switch (request.position) {
                case 0:
                    bookActionHandler.openBook(request.book, null);
                    break;
            }
        }
    }

    /**
     * A tag is taken as a book id by dropping its first character, so "b12345" gives "12345"; a
     * tag containing both pdf and epub is skipped, and a missing tag throws inside the try,
     * leaving pendingBookId null.
     */
    private void readSiteloadTag() {
        try {
            String tag = getIntent().getStringExtra("SITELOAD_TAG");
            if (tag.contains("pdf") && tag.contains("epub")) return;

            getIntent().removeExtra("SITELOAD_TAG");
            pendingBookId = tag.substring(1);

        } catch (Exception ex) {
        }
    }

    /**
     * A tag containing pdf or epub is consumed and imported into the library, with a toast on
     * success or failure; a tag equal to subscribe, ignoring case, marks the user subscribed. A
     * missing tag throws on contains and is absorbed by the outer catch.
     */
    private void handleSiteload() {
        try {
            String tag = getIntent().getStringExtra("SITELOAD_TAG");

            if (tag.contains("pdf") || tag.contains("epub")) {
                getIntent().removeExtra("SITELOAD_TAG");

                try {
                    BookImporter.importBook(this, tag, account);
                    Toast.makeText(this, "Book has been successfully added to My Library.", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed to add book. Book might be corrupted.", Toast.LENGTH_LONG).show();
                }
            }

            if (tag.equalsIgnoreCase("subscribe")) {
                setSubscribed(true);
            }

        } catch (Exception ex) {
        }
    }

    private void openScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        // The account is passed as JSON under the same extra key this activity reads its own
        // account from.
        intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", new Gson().toJson(account));
        startActivity(intent);
    }

    private void openBeacon() {
        // The beacon screen requires Bluetooth LE; without it, only a not-supported dialog is
        // shown.
        if (!BeaconService.hasBluetoothLe(this)) {
            DialogUtils.showOkDialog(this, getString(StringIds.common_sorry), getString(StringIds.common_notsupported));
            return;
        }

        Intent intent = new Intent(this, BeaconActivity.class);
        intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", new Gson().toJson(account));
        startActivity(intent);
    }

    /**
     * Matches ids ignoring case and opens the first match; returns false when books has not loaded
     * yet or when nothing matches.
     */
    private boolean openMatchingBook(String bookId) {
        if (books == null) return false;

        BookActionHandler bookActionHandler = new BookActionHandler(this, account, null);
        for (Book book : books) {
            if (book.getBookId().equalsIgnoreCase(bookId)) {
                bookActionHandler.openBook(book, null);
                return true;
            }
        }
        return false;
    }

    public void openStore() {
        Fragment fragment = BooklistStoreFragment.create();
        showFragment(fragment);
    }



    /**
     * API 23 and later use the lock task state, API 21 and 22 use the older boolean query, and
     * earlier versions report false.
     */
    public boolean isLockTaskActive() {
        boolean isInLockTaskMode;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            isInLockTaskMode = activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
            return isInLockTaskMode;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isInLockTaskMode = activityManager.isInLockTaskMode();
            return isInLockTaskMode;
        }

        return false;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void popupLogout(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(MenuIds.booklist_drawer_menu_logout, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Logout and deactivate both go through confirmation helpers; every item click is
                // reported as handled.
                if (item.getItemId() == IdResources.booklist_drawer_logout_menu_logout)
                    LoginHelper.confirmLogout(BooklistActivity.this);
                else if (item.getItemId() == IdResources.booklist_drawer_logout_menu_deactivate)
                    LoginHelper.confirmDeactivate(BooklistActivity.this, account);
                return true;
            }
        });
        popup.show();
    }

    public void setupNavigation() {
        // Returning true marks the tapped item as selected; returning false leaves the previous
        // selection in place.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {

            int id = item.getItemId();

            if (id == IdResources.navigation_home) {
                showHome();
                return true;
            } else if (id == IdResources.navigation_mylibrary) {
                showMyLibrary();
                return true;
            } else if (id == IdResources.navigation_store) {
                openStore();
                return true;
            } else if (id == IdResources.booklist_drawer_menu_scanner) {
                // The scanner opens from the camera permission result (102).
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
                // Returning false keeps the scanner item from appearing selected while the
                // permission request runs.
                return false;
            } else if (id == IdResources.navigation_profile) {
                Bundle bundle = new Bundle();
                // The username must be a numeric string, or parseInt throws NumberFormatException.
                bundle.putInt("UID", Integer.parseInt(account.username));
                bundle.putString("LOGIN_KEY", account.loginKey);
                Fragment profile = new ProfileFragment();
                profile.setArguments(bundle);

                showFragment(profile);
                return true;
            }
            return false;
        });

        // The start fragment is the book fair when the isKlibf bool resource is true; otherwise it
        // is chosen by comparing the app name with two fixed names, falling back to home.
        if (getResources().getBoolean(BoolIds.isKlibf)) {
            BookFairFragment bookFairFragment = new BookFairFragment(account.username);
            showFragment(bookFairFragment);
        } else {
            String title = getResources().getString(StringIds.app_name);
            if (title.equalsIgnoreCase("ACME")) {
                showFragment(new MyLibraryFragment());
            } else if(appName.equalsIgnoreCase("Example Library")){
                showFragment(BooklistStoreFragment.create());
            }else {
                showFragment(new BooklistHomeFragment());
            }
        }
    }

    // Handle Store search
    public void searchStore(String query) {

        Fragment fragment = BooklistStoreFragment.withSearch(query);
        showFragment(fragment);
    }

    // Handle Store book detail
    public void openStoreBook(String bookId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("current_fragment");
        // When the store is already showing, the call returns and the given book id is not opened.
        if (fragment instanceof BooklistStoreFragment) return;

        fragment = BooklistStoreFragment.withBookId(bookId);
        showFragment(fragment);
    }

    /**
     * Each call replaces the content area with the given fragment under the tag "current_fragment"
     * and records the change on the back stack.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.replace(IdResources.booklist_activity_content, fragment, "current_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void configureToolbar(Toolbar toolbar) {
    }

    public void showHome() {
        Fragment fragment = new BooklistHomeFragment();
        showFragment(fragment);
    }

    public void showMyLibrary() {
        Fragment fragment = new MyLibraryFragment();
        showFragment(fragment);
    }

    /** True until the My Library guide has been shown to this account. */
    public boolean isFirstLaunch() {
        // Stored per account username, and true when nothing has been stored yet.
        return PreferenceUtils.getBooleanDefaultTrue(this, "BOOKLIST_TAG_FIRST_LAUNCH", account.username);
    }

    /** Shows the one-time My Library guide under the toolbar. */
    public void showSplash() {
        // The flag is written false before the guide is shown, so the guide appears only once per
        // account.
        PreferenceUtils.putBoolean(this, false, "BOOKLIST_TAG_FIRST_LAUNCH", account.username);
        TooltipHelper.showGuide(this, findViewById(IdResources.toolbar),
                getString(StringIds.booklist_mylibrary_guide_title), getString(StringIds.booklist_mylibrary_guide_msg));
    }

    public void setTabsInitialized(boolean tabsInitialized) {
        this.tabsInitialized = tabsInitialized;
    }

    /** A page change in My Library ends the selection mode of the page left. */
    public void onTabChanged() {
        dismissActionMode();
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * Finishes and forgets the mode recorded by startSupportActionMode; does nothing when no mode
     * is active.
     */
    public void dismissActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        // Keeps the started mode so that dismissActionMode can finish it later.
        actionMode = super.startSupportActionMode(callback);
        return actionMode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Location requestCode: " + requestCode + "  , resultCode : " + resultCode + "  , data : " + data);

        // Results without data, results that are not OK, and results for request 105 stop here;
        // the rest go to the current fragment if it is a MyLibraryFragment, and otherwise the
        // ClassCastException is logged.
        if (data == null) return;
        if (resultCode != RESULT_OK) return;

        if (requestCode == 105) return;

        try {
            MyLibraryFragment fragment = (MyLibraryFragment) getSupportFragmentManager().findFragmentByTag("current_fragment");
            fragment.onActivityResult(requestCode, resultCode, data);

        } catch (ClassCastException ex) {
            Log.d("BooklistActivity", "onActivityResult: current fragment is not BoolistFragmentMyLibrary");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Gated by the same app name check as the registration in onResume, so registering and
        // unregistering stay paired.
        if (this.appName.equalsIgnoreCase("acme"))
            unregisterReceiver(beaconReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("BEACON_TAG_BROADCAST");
        if (this.appName.equalsIgnoreCase("acme"))
            registerReceiver(beaconReceiver, filter);

        // Once the controller exists, its synopsis task is started again on every resume.
        if (controller != null)
            controller.startSynopsisTask();

        if (beaconSwitch != null)
            beaconSwitch.setChecked(BeaconService.restoreBeaconState(this));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start; a missing storage permission is requested with code 101.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // For each code, a denial shows a plain dialog when the system says a rationale should be
        // shown, and otherwise a dialog that leads to the settings screen. For 101 and 103, an
        // empty grantResults does nothing; for 102 it falls into the denial branch.
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (shouldShow) {
                        DialogUtils.showOkDialog(this, getString(StringIds.common_sorry), getString(StringIds.storage_permission_not_granted));
                    } else {
                        DialogUtils.showSettingsDialog(this, getString(StringIds.storage_permission_not_granted), getString(StringIds.promote_setting_activity));
                    }
                }
                break;

            case 102:
                // Only a granted camera permission opens the scanner.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanner();

                } else {
                    boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

                    if (shouldShow) {
                        DialogUtils.showOkDialog(this, getString(StringIds.common_sorry), getString(StringIds.camera_permission_not_granted));
                    } else {
                        DialogUtils.showSettingsDialog(this, getString(StringIds.camera_permission_not_granted), getString(StringIds.promote_setting_activity));
                    }
                }
                break;

            case 103:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Both location dialogs build their message by prefixing the app name to
                        // the shared location text.
                        DialogUtils.showOkDialog(this, getString(StringIds.location_permission_not_granted),
                                getString(StringIds.app_name) +
                                        getString(StringIds.promote_location_permission)
                        );
                    } else {
                        DialogUtils.showSettingsDialog(
                                this, getString(StringIds.location_permission_not_granted),
                                getString(StringIds.app_name)
                                        + getString(StringIds.promote_location_permission)
                                        + getString(StringIds.promote_setting_activity)
                        );
                    }
                }
                break;
        }
    }
}
