/*
 * Runs as a sticky background service that advertises the signed-in account as a Bluetooth LE
 * beacon and ranges for beacons in one fixed region. onCreate registers a Bluetooth state receiver
 * and starts advertising if Bluetooth is already on; otherwise it turns the adapter on, and the
 * receiver starts advertising on STATE_ON. It then sets up the ranging parser and notifier and
 * binds the BeaconManager, whose onBeaconServiceConnect callback starts ranging. The first
 * sighting after an empty period stores an id built from the beacon's identifiers, posts a
 * notification and broadcasts the id. A lasting absence clears all three again, and static helpers
 * let other components read the persisted state.
 */
package com.bramelia.android.booklist.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bramelia.android.BoolIds;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconService extends Service implements org.altbeacon.beacon.BeaconConsumer {
    private BeaconManager beaconManager;
    private BeaconTransmitter beaconTransmitter;
    /**
     * Ranging and monitoring match only beacons whose first identifier is this UUID; the null
     * second and third identifiers match any value.
     */
    private static final Region beaconRegion =
        new Region("bramelia", Identifier.parse("2A51AD56-7592-47DA-9171-D73C0D39A1D7"), null, null);
    /**
     * Set in onDestroy so that range callbacks arriving during teardown no longer raise a
     * notification.
     */
    boolean destroyed;
    /**
     * On Bluetooth on, advertising restarts on API 21+ when the resource flag allows it. On
     * Bluetooth off, any transmitter created earlier stops. onCreate relies on this receiver when
     * it has to enable the adapter itself.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing; it matches neither case, so
                // such intents are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (getResources().getBoolean(BoolIds.enable_beacon_transmit)) {
                                transmitBeacon();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        if (beaconTransmitter != null) {
                            beaconTransmitter.stopAdvertising();
                        }
                        break;
                }
            }
        }
    };
    /**
     * Posted with a 30 s delay when beacons disappear and removed if one is ranged before it
     * fires, so only a sustained absence clears the stored state.
     */
    private Runnable rescanRunnable = new Runnable() {
        @Override
        public void run() {
            resetState();
        }
    };

    private Handler handler = new Handler();
    /**
     * Makes handleBeaconFound act once per sighting period; only resetState clears it.
     */
    private boolean beaconFound = false;

    public BeaconService() {
    }

    /**
     * resetState and stopBeaconService pass null here when no beacon is current.
     */
    public static void saveBeaconUuid(Context context, String id) {
        PreferenceUtils.putString(context, id, "BEACON_TAG_UUID", null);
    }
    public static void saveBeaconState(Context context, boolean state) {
        System.out.println("Location : store beacon status ");
        PreferenceUtils.putBoolean(context, state, "BEACON_TAG_STATE", null);
    }

    /**
     * The same string serves as action and extra key; a null id tells listeners that no beacon is
     * current.
     */
    private void broadcastBeaconId(String id) {
        Intent intent = new Intent("BEACON_TAG_BROADCAST");
        intent.putExtra("BEACON_TAG_BROADCAST", id);
        sendBroadcast(intent);
    }

    /**
     * The early return keeps repeated range callbacks from notifying again. The stored id is id1,
     * a literal "-000", then id2 and id3 with no separator. For example, id2 9757 and id3 7975
     * give "<id1>-00097577975".
     */
    private void handleBeaconFound(Beacon beacon) {
        if (beaconFound) {
            return;
        }

        beaconFound = true;
        String uuid = beacon.getId1().toString() + "-000" + beacon.getId2().toString() + beacon.getId3().toString();
        saveBeaconUuid(this, uuid);
        showNotification();
        broadcastBeaconId(uuid);
    }

    /**
     * Any failure while querying the package manager counts as no BLE support, so callers simply
     * skip starting the service.
     */
    public static boolean hasBluetoothLe(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean restoreBeaconState(Context context) {
        System.out.println("Location : Restore beacon status ");
        return PreferenceUtils.getBoolean(context, "BEACON_TAG_STATE", null);
    }
    public static String getBeaconUuid(Context context) {
        return PreferenceUtils.getString(context, "BEACON_TAG_UUID", null);
    }

    /**
     * Undoes handleBeaconFound: it clears the flag, the stored id and the notification, then
     * broadcasts null so listeners drop the id.
     */
    private void resetState() {
        beaconFound = false;
        saveBeaconUuid(this, null);
        cancelNotification();
        broadcastBeaconId(null);
    }

    /**
     * Starts only on BLE-capable devices, and only when BoolIds.isWhiteLabel is false or isPinka
     * or isPNM is true; otherwise it returns without starting anything.
     */
    public static void startBeaconService(Context context) {
        Intent i = null;

        if(hasBluetoothLe(context) && !context.getResources().getBoolean(BoolIds.isWhiteLabel)){
            i = new Intent(context, BeaconService.class);
        }else if (hasBluetoothLe(context) && context.getResources().getBoolean(BoolIds.isPinka)){
            i = new Intent(context, BeaconService.class);
        }else if(hasBluetoothLe(context) && context.getResources().getBoolean(BoolIds.isPNM)){
            i = new Intent(context, BeaconService.class);
        }else{
            return;
        }

        context.startService(i);
    }

    /**
     * Clears the stored id and state right away instead of waiting for onDestroy to run.
     */
    public static void stopBeaconService(Context context) {
        Intent i = new Intent(context, BeaconService.class);
        context.stopService(i);
        saveBeaconUuid(context, null);
        saveBeaconState(context, false);
    }

    /**
     * Id 0 is the same notification id that showNotification posts.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    /**
     * Tapping the notification opens the launch activity in a fresh task with the BEACON_TAG_STATE
     * extra set. Because it is ongoing, it stays until cancelNotification removes it.
     */
    public void showNotification() {
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("BEACON_TAG_STATE", true);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getString(StringIds.beacon_notification_title))
                        .setContentText(getString(StringIds.beacon_notification_msg))
                        .setSmallIcon(DrawableRes.ic_beacon)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void transmitBeacon() {
        // Without a signed-in account, nothing is advertised.
        Account account = Account.getAccount(this, Account.getSignedIn(this));

        if (account == null) {
            return;
        }

        String accountID = account.username;
        // Left-pads the username with zeros to 8 characters, for example "1234" becomes
        // "00001234". Names of 8 or more characters give a non-positive count and stay unchanged.
        // The padded value forms the first 8 characters of id1.
        int appendCount = 8 - accountID.length();
        String appendText = "";

        for (int i = 0; i < appendCount; i++) {
            appendText += "0";
        }
        accountID = appendText + accountID;

        List<String> accountSplitted = new ArrayList<String>();

        // The 4-character chunks feed only the debug log below. After padding, the length is at
        // least 8, so get(1) always exists.
        for (int i = 0; i < accountID.length(); i += 4) {
            accountSplitted.add(accountID.substring(i, Math.min(accountID.length(), i + 4)));
        }

        Log.d("BeaconService", "transmitBeacon userID: " + accountSplitted.get(0) + " " + accountSplitted.get(1));

        // id2 and id3 are fixed, so only the account part of id1 tells one device's advertisement
        // from another's.
        Beacon beacon = new Beacon.Builder()
                .setId1(accountID + "-7592-47da-9171-d73c0d39a1d1")
                .setId2("9757")
                .setId3("7975")
                .setBluetoothName("class")
                .setManufacturer(76)
                .setTxPower(-59)
                .setDataFields(Arrays.asList(new Long[]{0l}))
                .build();

        // This layout differs from the ranging layout in onCreate only in its matcher field. Both
        // put id1 in bytes 4-19, id2 and id3 in two bytes each, and the power byte at 24.
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // Kept in a field so the Bluetooth-off branch and onDestroy can stop advertising.
        beaconTransmitter = new BeaconTransmitter(this, beaconParser);


        // Success and failure are only logged; after a failure the service keeps running without
        // advertising.
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.i("BeaconTransmitter", "Failed because of " + errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i("BeaconTransmitter", "Started");
            }
        });

    }

    /**
     * Ranging starts only after the bind in onCreate has connected. A RemoteException is logged
     * and leaves nothing ranging.
     */
    @Override
    public void onBeaconServiceConnect() {
        try {
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
            beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only used through startService; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BluetoothAdapter mBluetoothAdapter = null;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registered before the adapter is enabled below, so the resulting STATE_ON broadcast is
        // not missed.
        registerReceiver(stateReceiver, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Enabling the adapter does not start advertising here; the receiver does that when
        // STATE_ON arrives.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(getResources().getBoolean(BoolIds.enable_beacon_transmit))
                    transmitBeacon();
            }
        }

        beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this.getApplicationContext());
        BackgroundPowerSaver backgroundPowerSaver = new BackgroundPowerSaver(this.getApplicationContext());

        // Ranging recognises only beacons matching this layout. It is added to the manager's
        // parser list before bind.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        beaconManager.setRangeNotifier(new RangeNotifier() {
            // found reflects only the previous callback. A non-empty result after an empty one
            // cancels the pending reset and calls handleBeaconFound. Consecutive non-empty results
            // only refresh the stored id. Only the first beacon in the collection is used.
            boolean found = false;
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    if (!found && !destroyed) {
                        handler.removeCallbacks(rescanRunnable);
                        handleBeaconFound(((Beacon) beacons.toArray()[0]));
                        found = true;
                    } else {
                        Beacon beacon = ((Beacon) beacons.toArray()[0]);
                        String uuid = beacon.getId1().toString() + "-000" + beacon.getId2().toString() + beacon.getId3().toString();
                        saveBeaconUuid(BeaconService.this, uuid);
                    }
                } else {
                    if (found) {
                        // The reset is scheduled only on the first empty result after a sighting.
                        // For example, sighting, empty, empty posts a single reset 30 s after the
                        // first empty scan.
                        handler.postDelayed(rescanRunnable, 30 * 1000);
                    }
                    found = false;
                }
            }
        });

        // Once bound, onBeaconServiceConnect starts ranging and monitoring.
        beaconManager.bind(this);

        // Marks the service as running and clears any stale id that listeners hold.
        saveBeaconState(this, true);
        broadcastBeaconId(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before teardown so that late range callbacks skip handleBeaconFound.
        destroyed = true;

        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
        }

        beaconManager.unbind(this);

        saveBeaconState(this, false);
        // Clears the id and notification and broadcasts null before removing the receiver
        // registered in onCreate.
        resetState();
        unregisterReceiver(stateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it; the intent itself is never read.
        return START_STICKY;
    }
}
