package com.bramelia.android.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.SplashScreenActivity;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Activties.ScannerActivity;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.loginhelper.LoginHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubserver.StubServer;

/** Issue 12: the beacon zone, the beacon service and the QR scanner, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BeaconZoneTest {
    /** The zone id the service keeps for the app's region beacon with major 1, minor 2; the server has books 101 and 104 there. */
    private static final String ZONE = "2a51ad56-7592-47da-9171-d73c0d39a1d7-00012";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private static Account alice() {
        return new Account("1001", null, "reader.alice", null, null, "WDFzRnloZGp6cWNIVjMxYlhTd2dQUT09",
                "34dededba3825943337c64994004a5bd", null, null, null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private BeaconActivity openZone(Intent intent) {
        return Robolectric.buildActivity(BeaconActivity.class, intent).setup().get();
    }

    private Intent zoneIntent() {
        return new Intent(app, BeaconActivity.class).putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(alice()));
    }

    /** A beacon of the app's region in range, handed to the ranging callback the service set. */
    private static void rangeBeacon(boolean inRange) {
        Beacon beacon = new Beacon.Builder().setId1("2A51AD56-7592-47DA-9171-D73C0D39A1D7").setId2("1").setId3("2").build();
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers().iterator().next()
                .didRangeBeaconsInRegion(inRange ? Collections.singletonList(beacon) : new ArrayList<>(), null);
    }

    private static ArrayList<String> titles(RecyclerView list) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(IdResources.booklist_item_textView_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void switchOnStartsTheServiceAndTheBeaconInRangeListsItsBooks() throws Exception {
        BeaconActivity zone = openZone(zoneIntent());
        TextView empty = zone.findViewById(IdResources.beacon_activity_textview_empty);
        assertEquals(zone.getString(StringIds.beacon_textview_beaconoff_text), empty.getText().toString());

        ((SwitchCompat) zone.findViewById(IdResources.beacon_activity_switch)).setChecked(true);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zone.getString(StringIds.beacon_textview_scaning_text), empty.getText().toString());

        rangeBeacon(true);
        RecyclerView list = zone.findViewById(IdResources.beacon_activity_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(titles(list).containsAll(Arrays.asList("The Lighthouse Cat", "Notes on Kites")));
    }

    @Test
    public void switchNeedsLocationPermissionAndShowsWhyNothingIsFound() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BeaconActivity zone = openZone(zoneIntent());
        SwitchCompat beaconSwitch = zone.findViewById(IdResources.beacon_activity_switch);
        beaconSwitch.setChecked(true);
        assertEquals(103, shadowOf(zone).getLastRequestedPermission().requestCode);
        assertFalse(beaconSwitch.isChecked());

        // With the service on and no beacon, the screen follows Bluetooth and location as they change.
        TextView empty = zone.findViewById(IdResources.beacon_activity_textview_empty);
        BeaconService.saveBeaconState(app, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zone.getString(StringIds.beacon_textview_bluetoothoff_text), empty.getText().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zone.getString(StringIds.beacon_textview_scaning_text), empty.getText().toString());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zone.getString(StringIds.beacon_textview_locationoff_text), empty.getText().toString());
    }

    @Test
    public void filterSortAndSearchActOnTheZoneBooksAndTheGuideShowsOnce() throws Exception {
        BeaconService.saveBeaconUuid(app, ZONE);
        BeaconActivity zone = openZone(zoneIntent());
        PopupWindow guide = shadowOf(app).getLatestPopupWindow();
        assertNotNull(guide);
        RecyclerView list = zone.findViewById(IdResources.beacon_activity_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        Toolbar toolbar = zone.findViewById(IdResources.toolbar);
        toolbar.getMenu().performIdentifierAction(IdResources.common_sort_menu_sortby_title, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Notes on Kites", "The Lighthouse Cat"), titles(list));
        toolbar.getMenu().performIdentifierAction(IdResources.common_sort_menu_filterby_downloaded, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());

        SearchView search = (SearchView) toolbar.getMenu().findItem(IdResources.beacon_menu_search).getActionView();
        search.setQuery("kites", false);
        // The one match, then the row that searches the store.
        assertEquals(2, search.getSuggestionsAdapter().getCount());

        openZone(zoneIntent());
        assertEquals(guide, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void coverTapOpensTheBookToBorrowAndBorrowDownloadsIt() throws Exception {
        BeaconService.saveBeaconUuid(app, ZONE);
        BeaconActivity zone = openZone(zoneIntent());
        RecyclerView list = zone.findViewById(IdResources.beacon_activity_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        int kites = titles(list).indexOf("Notes on Kites");
        list.getChildAt(kites).findViewById(IdResources.booklist_item_container).performClick();

        Intent details = shadowOf(zone).getNextStartedActivity();
        assertEquals(ZONE, details.getStringExtra("BEACON_TAG_UUID"));
        BookIistInfoActivity info = Robolectric.buildActivity(BookIistInfoActivity.class, details).setup().get();
        Button borrow = info.findViewById(IdResources.booklist_info_activity_button_getbook);
        assertEquals(info.getString(StringIds.common_borrow), borrow.getText().toString());
        borrow.performClick();

        Intent download = shadowOf(app).getNextStartedService();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        assertEquals(BookDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(BookDownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> BookDownloadService.getBookStatus(app, "1001", "104") == 2);
    }

    @Test
    public void serviceKeepsTheFirstBeaconNotifiesAndForgetsItOutOfRange() throws Exception {
        Robolectric.buildService(BeaconService.class).create();
        rangeBeacon(true);
        assertEquals(ZONE, BeaconService.getBeaconUuid(app));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ZONE, broadcast.getStringExtra("BEACON_TAG_BROADCAST"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("BEACON_TAG_STATE", false));

        // The tap: the launcher signs the kept account in, and the home screen opens the zone.
        alice().save(app);
        Account.setSignedIn(app, "1001");
        Intent home = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get()).getNextStartedActivity();
        BooklistActivity booklist = Robolectric.buildActivity(BooklistActivity.class, home).setup().get();
        assertEquals(BeaconActivity.class.getName(), shadowOf(booklist).getNextStartedActivity().getComponent().getClassName());

        rangeBeacon(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(BeaconService.getBeaconUuid(app));
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void serviceStartsWithTheAppWhenLeftOnAndAdvertisesTheUserId() {
        BeaconService.saveBeaconState(app, true);
        app.onCreate();
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        alice().save(app);
        Account.setSignedIn(app, "1001");
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        service.transmitBeacon();
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        String advertised = HexFormat.of().formatHex(data.getManufacturerSpecificData().get(76));
        // The user id padded to 8 digits in the app's UUID, major 9757, minor 7975.
        assertTrue(advertised, advertised.contains("00001001759247da9171d73c0d39a1d1" + "261d" + "1f27"));
    }

    private static String qr(String json) {
        return "https://zone.example/bramelia=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void scanFromTheBottomNavigationOpensTheZoneOfTheScannedBeacon() throws Exception {
        BooklistActivity booklist = Robolectric.buildActivity(BooklistActivity.class,
                new Intent(app, BooklistActivity.class).putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(alice()))).setup().get();
        ((BottomNavigationView) booklist.findViewById(IdResources.bottom_navigation))
                .setSelectedItemId(IdResources.booklist_drawer_menu_scanner);
        assertEquals(102, shadowOf(booklist).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        booklist.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(booklist).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();

        ((ZXingScannerView) scanner.findViewById(IdResources.scanner_scannerView)).scan(qr("{\"beacon_id\":\"" + ZONE.toUpperCase() + "\"}"));
        Intent zoneIntent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ZONE, zoneIntent.getStringExtra("SCANNER_TAG_UUID"));
        assertTrue(scanner.isFinishing());
        BeaconActivity zone = openZone(zoneIntent);
        assertEquals(View.GONE, zone.findViewById(IdResources.beacon_activity_switch).getVisibility());
        RecyclerView list = zone.findViewById(IdResources.beacon_activity_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void otherCodesShowTheErrorAndTheCameraGoesOn() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class,
                new Intent(app, ScannerActivity.class).putExtra(LoginHelper.ACCOUNT_EXTRA, new Gson().toJson(alice()))).setup().get();
        ZXingScannerView camera = scanner.findViewById(IdResources.scanner_scannerView);
        String[] codes = {"https://zone.example/item=1", "https://zone.example/bramelia=", "a/bramelia=b/bramelia=c",
                "https://zone.example/bramelia=%%%", qr("{\"id\":\"x\"}"), qr("not json")};
        for (String code : codes) {
            assertTrue(code, camera.scan(code));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(code, scanner.getString(StringIds.scanner_fail_msg), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(scanner).getNextStartedActivity());
            assertFalse(camera.scan(code));
            error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        ((Toolbar) scanner.findViewById(IdResources.scanner_toolbar)).getMenu().performIdentifierAction(IdResources.scanner_menu_info, 0);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(StringIds.scanner_info_msg), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    }
}
