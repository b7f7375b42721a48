/*
 * Lets the user pick a nearby Wi-Fi Direct peer and send it one Book, parsed from a Gson JSON
 * extra. Tapping a device opens a progress dialog and asks the P2P manager to connect.
 * WifiStateReceiver reacts to the resulting broadcasts, and once connected ConnectionInfoCallback
 * starts a SendTask whose TransferProgressListener drives the dialog. The package-visible fields
 * peers, transferTask and progressDialog are shared state that those helper classes read and
 * write.
 */
package com.bramelia.android.booklist.Activties;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.adapter.WifiP2pDeviceAdapter;
import com.bramelia.android.booklist.catalog.SendTask;
import com.bramelia.android.booklist.model.Book;

import com.google.gson.Gson;

import java.lang.reflect.Method;

public class P2PShareSendActivity extends AppCompatActivity {
	WifiP2pManager wifiP2pManager;
	WifiP2pManager.Channel channel;
	private BroadcastReceiver receiver;
	/**
	 * Starts as an empty array so the adapter has a list before any discovery; PeerListCallback
	 * replaces it with each new peer list.
	 */
	WifiP2pDevice[] peers = {};
	/**
	 * Null until connection info arrives; ConnectionInfoCallback starts a SendTask only while this
	 * is null, so one connection gives one send.
	 */
	SendTask transferTask;
	/**
	 * Null until a device is tapped; the receiver and ConnectionInfoCallback take a non-null value
	 * as the sign that the user asked to send.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.booklist_p2p_send_activity);
		Book book = new Gson().fromJson(getIntent().getExtras().getString("BOOKLIST_TAG_BOOKLIST_ITEM"), Book.class);
		Toolbar toolbar = (Toolbar) findViewById(IdResources.toolbar);
		toolbar.setTitle(getString(StringIds.p2p_share_send));
		toolbar.setSubtitle(book.getTitle());
		toolbar.setNavigationIcon(DrawableRes.ic_close_white_24dp);
		toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		TextView status = (TextView) findViewById(IdResources.booklist_p2p_sender_activity_textview_status);
		status.setText(StringIds.p2p_wifioff);
		RecyclerView devices = (RecyclerView) findViewById(IdResources.booklist_p2p_send_activity_recyclerview);
		LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		devices.setLayoutManager(layout);
		devices.setAdapter(new WifiP2pDeviceAdapter(peers, new WifiP2pDeviceAdapter.OnDeviceClickListener() {
					@Override
					public void onDeviceClicked(WifiP2pDevice device) {
						progressDialog = new ProgressDialog(P2PShareSendActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringIds.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (transferTask != null) {
										transferTask.cancelTransfer();
									}
									disconnectP2p();
									finish();
								}
							});
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						// Stays indeterminate, with max and progress at 0, until
						// TransferProgressListener.onProgress reports sizes and switches to a
						// determinate bar.
						progressDialog.setIndeterminate(true);
						progressDialog.setMax(0);
						progressDialog.setProgress(0);
						progressDialog.setMessage(getString(StringIds.p2p_connecting));
						progressDialog.show();
						WifiP2pConfig conf = new WifiP2pConfig();
						conf.deviceAddress = device.deviceAddress;
						// No listener is passed; whether the connect worked is learned only from
						// the connection-changed broadcast handled by WifiStateReceiver.
						wifiP2pManager.connect(channel, conf, null);
					}
				}));
		// The receiver reads wifiP2pManager and channel from this activity as each broadcast
		// arrives, so both are set below before it is registered.
		receiver = new WifiStateReceiver(this, status, devices, book);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		channel = wifiP2pManager.initialize(this, getMainLooper(), null);
		registerReceiver(receiver, intentFilter);
		wifiP2pManager.discoverPeers(channel, null);
    }
    
    /**
     * Uses reflection to find deletePersistentGroup among WifiP2pManager's public methods and
     * calls it with no listener for each network id from 0 through 31. If no such method exists,
     * nothing is deleted; any exception is printed and stops the remaining calls.
     */
    private void clearPersistentGroups() {
        try {  
            Method[] methods = WifiP2pManager.class.getMethods();  
            for (int i = 0; i < methods.length; i++) {  
                if (methods[i].getName().equals("deletePersistentGroup")) {  
                    // Delete any persistent group  
                    for (int netid = 0; netid < 32; netid++) {  
                        methods[i].invoke(wifiP2pManager, channel, netid, null);  
                    }  
                }  
            }  
        } catch(Exception e) {  
            e.printStackTrace();
        }  
	}
	
	final void disconnectP2p() {
		wifiP2pManager.removeGroup(channel, null);
		wifiP2pManager.cancelConnect(channel, null);
		clearPersistentGroups();
		// stopPeerDiscovery exists only from API 16 (Jelly Bean), so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wifiP2pManager.stopPeerDiscovery(channel, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disconnectP2p();
		unregisterReceiver(receiver);
	}
}
