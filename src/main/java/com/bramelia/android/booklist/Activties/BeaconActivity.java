/*
 * Shows the books tied to a beacon uuid in a grid and loads them through a BookListLoader once a
 * uuid is known. The uuid comes from a SCANNER_TAG_UUID extra, which fixes it for the activity's
 * life, or else from BeaconService. In the BeaconService case the activity listens for beacon,
 * Bluetooth and location broadcasts between onResume and onPause, and each one calls
 * updateViewState. updateViewState is the hub: with a uuid it shows the list, starts a load and
 * logs an analytics event; without one it hides the list and says which of beacon scanning,
 * Bluetooth or location is off. Loaded books are filtered and sorted by per-user preferences
 * before they reach the adapter, and cover clicks pass the book and the current uuid to a
 * BookActionHandler.
 */
package com.bramelia.android.booklist.Activties;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.BoolIds;
import com.bramelia.android.DimenRes;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.adapter.BookListAdapter;
import com.bramelia.android.booklist.adapter.SearchSuggestionsAdapter;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.catalog.BookListLoader;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.util.LocationHelper;
import com.bramelia.android.util.PreferenceUtils;
import com.bramelia.android.util.TooltipHelper;
import com.bramelia.android.account.Account;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Expects an Account serialized with Gson in the intent extras. Its username keys the filter, sort
 * and guide preferences and the first analytics dimension.
 */
public class BeaconActivity extends AppCompatActivity {
    /**
     * Broadcast Receivers that manage updates from the sensors and other managers
     */
    private BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        // The intent's content is not read; updateViewState asks BeaconService for the current
        // uuid itself.
        public void onReceive(Context context, Intent intent) {
            updateViewState();

        }
    };
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateViewState();
        }
    };
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("android.location.PROVIDERS_CHANGED")) {
                //action taken when gps is on/off
                updateViewState();
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra falls back to ERROR, which matches neither case below, so the
                // broadcast is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Transitional states such as turning on or turning off are skipped, so the screen
                // redraws only once Bluetooth settles.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    updateViewState();
                }
            }
        }
    };

    /**
     * A download broadcast only rebinds the items the adapter already holds and does not start a
     * new load.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            refreshAdapter();
        }
    };
    /**
     * Adapter and grid manager related
     */
    private BookListAdapter adapter;
    /**
     * Holds the last loaded list. onBooksLoaded replaces the whole list rather than changing it.
     * onLoadFailed reads its size to decide whether the error text is shown, and sort clicks and
     * search suggestions reuse it.
     */
    private ArrayList<Book> items;
    private GridLayoutManager layoutManager;
    /**
     * Views
     */
    protected Toolbar toolbar;
    private TextView emptyTextView;
    protected RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Turns BeaconService on and off. It is hidden when a fixed scanner uuid was passed in.
     */
    SwitchCompat beaconSwitch;
    /**
     * Mechanism of load and perform actions on books
     */
    private BookListController loadTask;
    private BookActionHandler actionHandler;
    /**
     * Account passed to this activity
     */
    private Account account;
    /**
     * Other class values
     */
    private boolean loading;
    /**
     * When non-null, this uuid wins over the one from BeaconService, and the receivers, the switch
     * and toolbar scrolling are all skipped.
     */
    private String scannerTagUuid;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks rotation on configurations whose resources set the portrait_only flag.
        if (this.getResources().getBoolean(BoolIds.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        account = new Gson()
                .fromJson(getIntent().getExtras().getString(
                        "https://api.e-sentral.com/index.php/devlogin/login"), Account.class);
        // Defaults to null, which selects the mode driven by BeaconService.
        scannerTagUuid = getIntent().getExtras().getString("SCANNER_TAG_UUID", null);
        setContentView(LayoutIds.beacon_activity);

        // setupToolbar must run first, because setupSearch reads the menu that setupToolbar
        // inflates and the menu listener needs the toolbar.
        setupToolbar();
        setupSearch();
        setupSwitch();
        setupRecyclerView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the download receiver every time, so it is always unregistered here.
        // The other three are registered only without a fixed uuid, and this early return mirrors
        // the one in onResume.
        unregisterReceiver(downloadReceiver);

        if (scannerTagUuid != null) {
            return;
        }

        this.unregisterReceiver(beaconReceiver);
        this.unregisterReceiver(bluetoothReceiver);
        this.unregisterReceiver(locationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the receivers are registered, so a state change that happened while paused
        // is still picked up here.
        updateViewState();
        this.registerReceiver(downloadReceiver, new IntentFilter(
                "com.bramelia.android.Book_Download_Service"));
        if (scannerTagUuid != null) {
            return;
        }

        // BEACON Tag Receiver
        this.registerReceiver(beaconReceiver, new IntentFilter("BEACON_TAG_BROADCAST"));
        // Bluetooth State Receiver
        this.registerReceiver(bluetoothReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        //GPS State Receiver
        this.registerReceiver(locationReceiver, new IntentFilter(
                "android.location.PROVIDERS_CHANGED"));

        // The screen view is sent only in BeaconService mode, because the return above skips it
        // when a fixed uuid is set.
        Tracker tracker = ((BaseApplication) getApplication()).getTracker();
        tracker.setScreenName("Example Zone");
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, account.username)
                .setCustomDimension(2, null)
                .setCustomDimension(3, getString(StringIds.app_name))
                .build());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 103 is the request code used both by onStart and by the beacon switch.
            case 103: {
                // An empty result array or a granted permission falls through without a dialog.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // If a rationale can still be shown, a plain OK dialog explains the need.
                    // Otherwise the dialog adds text pointing the user to the settings screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        DialogUtils.showOkDialog(this,
                                getString(StringIds.location_permission_not_granted),
                                getString(StringIds.app_name) + getString(
                                        StringIds.promote_location_permission));
                    } else {
                        DialogUtils.showSettingsDialog(this,
                                getString(StringIds.location_permission_not_granted),
                                getString(StringIds.app_name) + getString(
                                        StringIds.promote_location_permission)
                                        + getString(StringIds.promote_setting_activity));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks on every start until the permission is granted, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, 103);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the grid spans for the new screen width.
        updateColumnCount();
    }

    /**
     * Asks the current loader for synopses, then runs updateViewState. That starts a new load only
     * when no load is in flight and a uuid is available.
     */
    private void restartLoading() {

        if (loadTask != null) {
            loadTask.startSynopsisTask();
        }
        updateViewState();
    }

    private void updateColumnCount() {
        if (layoutManager == null) return;

        // Each cell gets 20 extra units of spacing, and there is never less than one column. For
        // example, a width of 1080 with a cell width of 300 gives 1080 / 320 = 3.375, so 3
        // columns; a width of 200 gives 0.625, which is raised to 1.
        int columnCount = (int) Math.max(1, AppUtils.getScreenWidth(this)
                / (20 + getResources().getDimension(DimenRes.booklist_mylibrary_cell_width)));
        layoutManager.setSpanCount(columnCount);
    }

    private void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(IdResources.beacon_activity_recyclerview);

        final BookActionHandler.BookActionListener bookActionListener = new BookActionHandler.BookActionListener() {
            @Override
            public void onBooksChanged() {
                refreshAdapter();
            }
        };
        // Book changes made through the handler only rebind the adapter and do not reload the
        // list.
        actionHandler = new BookActionHandler(this, account, bookActionListener);

        final BookListAdapter.ItemClickListener clickListener = new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book book, View view, RecyclerView.Adapter viewHolder) {

            }

            @Override
            public void onCoverClick(Book book, ImageView coverView, RecyclerView.Adapter viewHolder) {
                // Picks the uuid with the same precedence as updateViewState: the fixed scanner
                // uuid first, then BeaconService.
                actionHandler.openBook(book, coverView,
                        scannerTagUuid != null ? scannerTagUuid : BeaconService.getBeaconUuid(
                                BeaconActivity.this));
            }
        };

        this.items = new ArrayList<>();
        this.emptyTextView = (TextView) findViewById(IdResources.beacon_activity_textview_empty);
        this.progressBar = (ProgressBar) findViewById(IdResources.beacon_activity_progressbar);

        // The adapter starts with the empty list created above. Later loads reach it through
        // setBooksAnimated, not through this reference.
        this.adapter = new BookListAdapter(recyclerView, items, account, clickListener, true);
        // Starts with one span, and updateColumnCount corrects it right away.
        this.layoutManager = new GridLayoutManager(this, 1);
        updateColumnCount();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    private void setupSearch() {
        // This runs again after every successful load, so the suggestions are built from the
        // newest items list.
        View searchView = MenuItemCompat.getActionView(toolbar.getMenu().findItem(
                IdResources.beacon_menu_search));
        SearchSuggestionsAdapter.setupSearch(this, (SearchView) searchView, items,
                new BookListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(Book book, View view, RecyclerView.Adapter viewHolder) {

                    }

                    @Override
                    public void onCoverClick(Book book, ImageView coverView, RecyclerView.Adapter viewHolder) {
                        // A submitted query comes as a book with id "search"; the zone has no store to search.
                        if (book.getBookId().equalsIgnoreCase("search")) return;
                        // Opens the suggested book with the same uuid precedence used for grid
                        // cover clicks.
                        actionHandler.openBook(book, coverView,
                                scannerTagUuid != null ? scannerTagUuid : BeaconService.getBeaconUuid(
                                        BeaconActivity.this));
                    }
                });

    }

    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(IdResources.toolbar);

        //set title
        toolbar.setTitle(getResources().getString(StringIds.beacon_title));

        //set back arrow on the toolbar
        toolbar.setNavigationIcon(DrawableRes.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BeaconActivity.this.onBackPressed();
            }
        });
        toolbar.inflateMenu(MenuIds.beacon_menu);
        // The shared controller handles the common menu items using the username. The callbacks
        // below cover sort clicks and any other item.
        toolbar.setOnMenuItemClickListener(BookListController.createMenuListener(BeaconActivity
                .this, account.username, toolbar, new BookListController.MenuItemListener() {
            @Override
            public boolean onSortItemClick(MenuItem item) {
                // Re-applies the stored filter and sort preferences to the books already loaded,
                // without fetching again.
                showList(items);
                return true;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == IdResources.beacon_menu_refresh) {

                    // The snackbar's cancel action stops whichever loader is current when it is
                    // tapped.
                    final Snackbar snackbar = Snackbar.make(recyclerView, StringIds.common_refreshing,
                            Snackbar.LENGTH_SHORT);
                    snackbar.setAction(StringIds.common_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (loadTask != null) {
                                loadTask.cancelTask();
                                // A cancelled load reports nothing, so the flag is cleared here.
                                loading = false;
                            }
                        }
                    }).show();
                    // Runs right after the snackbar appears, so its cancel action applies to the
                    // load this may start.
                    restartLoading();

                }
                return true;
            }
        }));
        // With a fixed tag uuid, scroll flags are cleared so the toolbar stays pinned instead of
        // scrolling away.
        if (scannerTagUuid != null) {
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);
        }

    }

    private void showList(ArrayList<Book> books) {
        // Does nothing when no list has been loaded.
        if (books == null) return;

        // A filter of 0 shows everything and 1 keeps only available books. Any other value is
        // treated as a category id and passed on as its string, so filter 7 becomes category "7".
        int filterBy = BookListController.getFilter(this, account.username);
        if (filterBy == 1) {
            books = BookListController.filterAvailable(this, books, account);
        } else if (filterBy != 0) {
            books = BookListController
                    .filterByCategory(books, new String[]{"" + filterBy});
        }

        //Set sort order
        if (BookListController.getSort(this, account.username) != 1) {
            // A sort preference of 1 keeps the order from the loader; any other value re-sorts the
            // list.
            books = BookListController
                    .sortBy(books, BookListController.getSort(this, account.username));
        }

        // Replaces the adapter's contents with an animated change instead of a plain reset.
        adapter.setBooksAnimated(books);
    }

    private void startLoading(final String beaconUuid) {
        // Only one load at a time; the flag is cleared by onLoadFailed, onBooksLoaded or a cancel.
        if (loading) return;

        // Each callback drives the spinner and the empty text. onBooksLoaded and onLoadFailed both
        // release the loading flag.
        BookListController.BookListCallback callback = new BookListController.BookListCallback() {
            @Override
            public void onLoadStarted() {
                // The spinner appears when the loader reports a start, not when startLoading is
                // called.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                // The error text is always set, but it is shown only when no books are listed yet,
                // so an earlier list stays on screen after a failed reload.
                loading = false;
                progressBar.setVisibility(View.GONE);
                emptyTextView.setText(errorMessage);

                if (items.size() <= 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBooksLoaded(ArrayList<Book> books) {
                // items is swapped before setupSearch runs, so the rebuilt suggestions search the
                // new books.
                BeaconActivity.this.items = books;
                loading = false;
                showList(books);
                setupSearch();
            }

            @Override
            public void onSynopsisReceived() {
                // The spinner stays visible after the books arrive and is hidden only when the
                // synopses come in.
                progressBar.setVisibility(View.GONE);
            }
        };

        // Each call builds a fresh loader and drops the previous reference. The loading guard
        // above is what stops two loaders from running at once.
        loadTask = new BookListLoader(this, account, beaconUuid, callback);
        loadTask.refresh();
        loading = true;
    }

    public void refreshAdapter() {
        // Rebinds the items the adapter already holds; receivers and the action handler use this
        // after downloads or book changes.
        adapter.refreshItems();
    }

    public void updateViewState() {

        // Returns until setupRecyclerView has found the views.
        if (emptyTextView == null || recyclerView == null) return;

        String uuid = (scannerTagUuid != null) ? scannerTagUuid : BeaconService.getBeaconUuid(
                BeaconActivity.this);
        // A beacon uuid received as an extra takes precedence over the one found by the
        // beacon service.
        if (uuid != null) {

            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Broadcasts can call this many times; the loading flag absorbs repeats while a load
            // runs, but a later call after a load finishes starts a fresh one.
            startLoading(uuid);

            // An event is sent on every call that has a uuid, including repeats from broadcasts
            // and refreshes, and it is labelled with that uuid.
            Tracker tracker = ((BaseApplication) getApplication()).getTracker();
            HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
            hitBuilder.setCategory("Beacon Statistics");
            hitBuilder.setAction("Beacon Triggered");
            hitBuilder.setLabel(uuid);
            tracker.send(hitBuilder.build());

        } else {
            // The location manager is needed only for the final provider check below.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);

            // The checks run in a fixed order, so only the first unmet condition is reported:
            // scanning off, then Bluetooth off, then location off. Either the GPS or the network
            // provider is enough for location. If everything is on, the text says it is still
            // scanning.
            if (!BeaconService.restoreBeaconState(this)) {
                emptyTextView.setText(getText(StringIds.beacon_textview_beaconoff_text));
            } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                emptyTextView.setText(getText(StringIds.beacon_textview_bluetoothoff_text));
            } else if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                emptyTextView.setText(getText(StringIds.beacon_textview_locationoff_text));
            } else {
                emptyTextView.setText(getText(StringIds.beacon_textview_scaning_text));
            }
        }
    }

    public void setupSwitch() {
        beaconSwitch = (SwitchCompat) findViewById(IdResources.beacon_activity_switch);
        // A fixed scanner uuid makes the switch meaningless, so it is hidden and no listener or
        // guide is set up.
        if (scannerTagUuid != null) {
            beaconSwitch.setVisibility(View.GONE);
        } else {
            // The initial position comes from the saved service state and is set before the
            // listener is attached, so it does not start or stop anything.
            beaconSwitch.setChecked(BeaconService.restoreBeaconState(this));
            beaconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (ContextCompat.checkSelfPermission(BeaconActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The permission request is asynchronous, so the switch is turned back
                            // off and the user toggles again after granting. setChecked(false)
                            // re-enters this listener with false, which stops the service and
                            // redraws the screen.
                            ActivityCompat.requestPermissions(BeaconActivity.this, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION}, 103);
                            beaconSwitch.setChecked(false);
                        } else if (!BeaconService.restoreBeaconState(BeaconActivity.this)) {
                            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(BeaconActivity.this,
                                    getString(StringIds.common_notice),
                                    getString(StringIds.beacon_notice));
                            // The dialog cannot be dismissed, so one of the two buttons always
                            // runs and keeps the switch matched to the service.
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(StringIds.common_ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LocationHelper.checkLocationSettings(
                                                    BeaconActivity.this);
                                            // The location settings check runs before the service
                                            // is started.
                                            BeaconService.startBeaconService(BeaconActivity.this);

                                        }
                                    });
                            builder.setNegativeButton(getString(StringIds.common_cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Unchecking the switch re-enters the listener's off
                                            // branch, which stops the service and refreshes the
                                            // screen.
                                            beaconSwitch.setChecked(false);

                                        }
                                    });
                            builder.show();
                        }
                    } else {
                        // The view is redrawn after stopping, so the empty text reports that
                        // scanning is off.
                        BeaconService.stopBeaconService(BeaconActivity.this);
                        updateViewState();
                    }
                }
            });

            // The guide tooltip is shown once per username. The flag is cleared before the tooltip
            // is shown, so later visits skip it.
            if (PreferenceUtils.getBooleanDefaultTrue(this,
                    "BEACON_TAG_GUIDE",
                    account.username)) {
                PreferenceUtils
                        .putBoolean(BeaconActivity.this, false, "BEACON_TAG_GUIDE",
                                account.username);
                TooltipHelper.showGuide(this, beaconSwitch,
                        getString(StringIds.beacon_guide_title),
                        getString(StringIds.beacon_guide_msg));
            }
        }
    }

}
