/*
 * Drives the beacon zone screen, the beacon service and the QR scanner through Robolectric,
 * resetting the stub server and granting location and storage before each test. The service's
 * inputs are fed in from outside. Ranging results go straight to the ranging notifier the service
 * registered, and Bluetooth and location changes go through the shadows and a broadcast. Where a
 * test needs books without ranging, the kept zone id is written with saveBeaconUuid. Services the
 * app starts are run by hand from the intent it recorded, and permission answers are given by
 * granting and then calling onRequestPermissionsResult. The zone's books come from the server in
 * the background, so lists are read only after waiting for their two items.
 */
package com.bramelia.android.booklist;

import static com.bramelia.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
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
import com.bramelia.android.StringIds;
import com.bramelia.android.TestSupport;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Activties.ScannerActivity;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.Services.BookDownloadService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Issue 12: the beacon zone, the beacon service and the QR scanner, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BeaconZoneTest {
    /** The zone id the service keeps for the app's region beacon with major 1, minor 2; the server has books 101 and 104 there. */
    private static final String ZONE = "2a51ad56-7592-47da-9171-d73c0d39a1d7-00012";

    /**
     * Each test gets a fresh application, so permissions, stored values and broadcasts do not
     * carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        startServer();
        // Location is the permission the switch checks for; one test takes it away again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private static Account alice() {
        // Unlike TestSupport.alice(), this account has no full name.
        return TestSupport.alice(null, ALICE_LOGIN_KEY, null);
    }

    private BeaconActivity openZone(Intent intent) {
        return Robolectric.buildActivity(BeaconActivity.class, intent).setup().get();
    }

    private Intent zoneIntent() {
        // The zone screen gets the account as JSON under LoginHelper's extra, the same way the
        // sign-in flow hands it on.
        return withAccount(new Intent(app, BeaconActivity.class), alice());
    }

    /** The zone's book list, once it shows the zone's two books. */
    private static RecyclerView zoneBooks(BeaconActivity zone) throws InterruptedException {
        RecyclerView list = zone.findViewById(IdResources.beacon_activity_recyclerview);
        // The list fills from the server in the background, so its count is polled rather than
        // read once.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    /** A beacon of the app's region in range, handed to the ranging callback the service set. */
    private static void rangeBeacon(boolean inRange) {
        // Major 1 and minor 2 are the values ZONE is kept for.
        Beacon beacon = new Beacon.Builder().setId1("2A51AD56-7592-47DA-9171-D73C0D39A1D7").setId2("1").setId3("2").build();
        // Takes the first notifier registered with the BeaconManager, so the service must have
        // been created first; the region is passed as null, and an empty list reports no beacon in
        // range.
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers().iterator().next()
                .didRangeBeaconsInRegion(inRange ? Collections.singletonList(beacon) : new ArrayList<>(), null);
    }

    /** Bluetooth switched on or off, as the system reports it. */
    private void bluetooth(boolean on) {
        // Both the adapter state and the broadcast are set, so code that reads either one sees the
        // same value; idling then runs the receivers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    @Test
    public void switchOnStartsTheServiceAndTheBeaconInRangeListsItsBooks() throws Exception {
        BeaconActivity zone = openZone(zoneIntent());
        TextView empty = zone.findViewById(IdResources.beacon_activity_textview_empty);
        // Before any service runs, the empty view shows the beacon-off text.
        assertEquals(zone.getString(StringIds.beacon_textview_beaconoff_text), empty.getText().toString());

        ((SwitchCompat) zone.findViewById(IdResources.beacon_activity_switch)).setChecked(true);
        // Turning the switch on first asks for confirmation; the service is started only after the
        // positive button.
        confirmDialog();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());

        // Robolectric records the start but does not run the service, so it is created and started
        // here from that intent, after which the screen shows the scanning text.
        Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);
        idle();
        assertEquals(zone.getString(StringIds.beacon_textview_scaning_text), empty.getText().toString());

        // A beacon in range makes the service keep its zone, and the screen then loads the two
        // books the server has there.
        rangeBeacon(true);
        RecyclerView list = zoneBooks(zone);
        assertTrue(titles(list).containsAll(Arrays.asList("The Lighthouse Cat", "Notes on Kites")));
    }

    @Test
    public void switchNeedsLocationPermissionAndShowsWhyNothingIsFound() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BeaconActivity zone = openZone(zoneIntent());
        SwitchCompat beaconSwitch = zone.findViewById(IdResources.beacon_activity_switch);
        beaconSwitch.setChecked(true);
        // Without location the switch asks for it with request code 103 and stays off.
        assertEquals(103, shadowOf(zone).getLastRequestedPermission().requestCode);
        assertFalse(beaconSwitch.isChecked());

        // With the service on and no beacon, the screen follows Bluetooth and location as they change.
        TextView empty = zone.findViewById(IdResources.beacon_activity_textview_empty);
        // Only the stored state says the service is on and no service actually runs, so the empty
        // text follows Bluetooth and location alone.
        BeaconService.saveBeaconState(app, true);
        bluetooth(false);
        assertEquals(zone.getString(StringIds.beacon_textview_bluetoothoff_text), empty.getText().toString());
        bluetooth(true);
        assertEquals(zone.getString(StringIds.beacon_textview_scaning_text), empty.getText().toString());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning off both the GPS and the network provider is what switches the text to
        // location-off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertEquals(zone.getString(StringIds.beacon_textview_locationoff_text), empty.getText().toString());
    }

    @Test
    public void filterSortAndSearchActOnTheZoneBooksAndTheGuideShowsOnce() throws Exception {
        // With the zone already kept, the screen loads its books without any ranging.
        BeaconService.saveBeaconUuid(app, ZONE);
        BeaconActivity zone = openZone(zoneIntent());
        // The guide pop-up appears on the first opening of the screen.
        PopupWindow guide = latestPopup();
        assertNotNull(guide);
        RecyclerView list = zoneBooks(zone);

        Toolbar toolbar = zone.findViewById(IdResources.toolbar);
        toolbar.getMenu().performIdentifierAction(IdResources.common_sort_menu_sortby_title, 0);
        idle();
        // Sorting by title puts "Notes on Kites" before "The Lighthouse Cat", since N sorts before
        // T.
        assertEquals(Arrays.asList("Notes on Kites", "The Lighthouse Cat"), titles(list));
        toolbar.getMenu().performIdentifierAction(IdResources.common_sort_menu_filterby_downloaded, 0);
        idle();
        // Neither book has been downloaded in this test, so the downloaded filter leaves no rows.
        assertEquals(0, list.getAdapter().getItemCount());

        SearchView search = (SearchView) toolbar.getMenu().findItem(IdResources.beacon_menu_search).getActionView();
        search.setQuery("kites", false);
        // The one match, then the row that searches the store.
        assertEquals(2, search.getSuggestionsAdapter().getCount());

        // A second opening shows no new pop-up: the latest pop-up is still the first guide.
        openZone(zoneIntent());
        assertEquals(guide, latestPopup());
    }

    @Test
    public void coverTapOpensTheBookToBorrowAndBorrowDownloadsIt() throws Exception {
        BeaconService.saveBeaconUuid(app, ZONE);
        BeaconActivity zone = openZone(zoneIntent());
        RecyclerView list = zoneBooks(zone);
        // The row is found by its title rather than by a fixed position.
        int kites = titles(list).indexOf("Notes on Kites");
        list.getChildAt(kites).findViewById(IdResources.booklist_item_container).performClick();

        Intent details = shadowOf(zone).getNextStartedActivity();
        // The kept zone id is passed on to the details screen, whose button then reads as borrow.
        assertEquals(ZONE, details.getStringExtra("BEACON_TAG_UUID"));
        BookIistInfoActivity info = Robolectric.buildActivity(BookIistInfoActivity.class, details).setup().get();
        Button borrow = info.findViewById(IdResources.booklist_info_activity_button_getbook);
        assertEquals(info.getString(StringIds.common_borrow), borrow.getText().toString());
        borrow.performClick();

        // Borrowing starts the download service; storage is registered before the service runs,
        // because a download checks for room.
        Intent download = shadowOf(app).getNextStartedService();
        registerStorage();
        runDownload(download);
        // Waits for status 2 on book 104 for user 1001, which is the tapped book.
        waitFor(() -> BookDownloadService.getBookStatus(app, "1001", "104") == 2);
    }

    @Test
    public void serviceKeepsTheFirstBeaconNotifiesAndForgetsItOutOfRange() throws Exception {
        // The service is only created, not started, and that is enough to register the ranging
        // notifier that rangeBeacon uses.
        Robolectric.buildService(BeaconService.class).create();
        rangeBeacon(true);
        // The first beacon in range is kept as the zone id.
        assertEquals(ZONE, BeaconService.getBeaconUuid(app));
        // The most recent broadcast carries the zone id.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ZONE, broadcast.getStringExtra("BEACON_TAG_BROADCAST"));
        Notification shown = notification(0);
        // The notification's tap intent, read from its PendingIntent, carries the beacon state
        // flag set to true.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("BEACON_TAG_STATE", false));

        // The tap: the launcher signs the kept account in, and the home screen opens the zone.
        keepSignedIn(alice());
        // The tap intent goes through the splash screen with alice kept signed in, and the book
        // list it opens then starts the zone screen.
        BooklistActivity booklist = homeAfterSplash(tap);
        assertEquals(BeaconActivity.class.getName(), shadowOf(booklist).getNextStartedActivity().getComponent().getClassName());

        rangeBeacon(false);
        // After the beacon leaves range and 31000 ms of looper time pass, the service has dropped
        // the zone id and removed notification 0.
        idleFor(31000);
        assertNull(BeaconService.getBeaconUuid(app));
        assertNull(notification(0));
    }

    @Test
    public void serviceStartsWithTheAppWhenLeftOnAndAdvertisesTheUserId() {
        BeaconService.saveBeaconState(app, true);
        // Running onCreate again with the stored state on makes the application start the beacon
        // service.
        app.onCreate();
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        keepSignedIn(alice());
        // Alice is kept signed in before the service is created, and her id 1001 is what the
        // advertisement is checked for.
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        service.transmitBeacon();
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // The manufacturer data stored under key 76 is turned into lower-case hex for the
        // substring check below.
        String advertised = HexFormat.of().formatHex(data.getManufacturerSpecificData().get(76));
        // The user id padded to 8 digits in the app's UUID, major 9757, minor 7975.
        assertTrue(advertised, advertised.contains("00001001759247da9171d73c0d39a1d1" + "261d" + "1f27"));
    }

    private static String qr(String json) {
        // NO_WRAP keeps the Base64 on one line, with no line breaks or trailing newline.
        return "https://zone.example/bramelia=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void scanFromTheBottomNavigationOpensTheZoneOfTheScannedBeacon() throws Exception {
        BooklistActivity booklist = Robolectric.buildActivity(BooklistActivity.class,
                withAccount(new Intent(app, BooklistActivity.class), alice())).setup().get();
        navigate(booklist, IdResources.booklist_drawer_menu_scanner);
        // The scanner item first asks for the camera with request code 102.
        assertEquals(102, shadowOf(booklist).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the grant is made and the result is
        // handed to the activity by hand.
        booklist.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(booklist).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();

        ((ZXingScannerView) scanner.findViewById(IdResources.scanner_scannerView)).scan(qr("{\"beacon_id\":\"" + ZONE.toUpperCase() + "\"}"));
        // The beacon id is scanned in upper case, yet the zone intent carries ZONE in lower case,
        // and the scanner then finishes itself.
        Intent zoneIntent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ZONE, zoneIntent.getStringExtra("SCANNER_TAG_UUID"));
        assertTrue(scanner.isFinishing());
        BeaconActivity zone = openZone(zoneIntent);
        // A zone opened from a scan hides the service switch.
        assertEquals(View.GONE, zone.findViewById(IdResources.beacon_activity_switch).getVisibility());
        // Waiting for the two books checks that the zone loads from the scanned id.
        RecyclerView list = zoneBooks(zone);
    }

    @Test
    public void otherCodesShowTheErrorAndTheCameraGoesOn() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class,
                withAccount(new Intent(app, ScannerActivity.class), alice())).setup().get();
        ZXingScannerView camera = scanner.findViewById(IdResources.scanner_scannerView);
        // In order, the codes lack the marker, have an empty payload, repeat the marker, carry
        // text that is not Base64, hold JSON with no beacon_id, and hold text that is not JSON.
        String[] codes = {"https://zone.example/item=1", "https://zone.example/bramelia=", "a/bramelia=b/bramelia=c",
                "https://zone.example/bramelia=%%%", qr("{\"id\":\"x\"}"), qr("not json")};
        for (String code : codes) {
            // The first scan of each code is accepted and shows the scanner's failure message, and
            // no screen is started.
            assertTrue(code, camera.scan(code));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(code, scanner.getString(StringIds.scanner_fail_msg), message(error));
            assertNull(shadowOf(scanner).getNextStartedActivity());
            // A second scan while the error shows returns false; the neutral button then closes
            // the dialog, and idling lets the camera go on for the next code.
            assertFalse(camera.scan(code));
            error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
        }

        ((Toolbar) scanner.findViewById(IdResources.scanner_toolbar)).getMenu().performIdentifierAction(IdResources.scanner_menu_info, 0);
        // The toolbar's info item opens a dialog with the help message.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(StringIds.scanner_info_msg), message(help));
    }
}
