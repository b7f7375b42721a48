/*
 * Handles the Wi-Fi P2P broadcasts registered by P2PShareSendActivity, reading and writing that
 * activity's shared fields. A state change updates the status text and restarts discovery when P2P
 * is enabled. A peer change requests the list through PeerListCallback. A connection change either
 * requests connection info through ConnectionInfoCallback or, while the dialog shows, cancels the
 * send, disconnects and finishes. The recyclerView and book fields are read by those callbacks.
 */
package com.bramelia.android.booklist.Activties;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.DialogUtils;

class WifiStateReceiver extends BroadcastReceiver {
	final P2PShareSendActivity activity;
	final TextView status;
	final RecyclerView recyclerView;
	final Book book;

	WifiStateReceiver(P2PShareSendActivity activity, TextView status, RecyclerView recyclerView, Book book) {
		super();
		this.activity = activity;
		this.status = status;
		this.recyclerView = recyclerView;
		this.book = book;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// The value is -1 when the extra is missing, which falls into the off branch like any
			// state other than enabled.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				status.setText(StringIds.p2p_discovering);
				activity.wifiP2pManager.discoverPeers(activity.channel, null);
			} else {
				status.setText(StringIds.p2p_wifioff);
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Request available peers from the wifi p2p manager. This is an
            // asynchronous call and the calling activity is notified with a
            // callback on PeerListListener.onPeersAvailable()
            if (activity.wifiP2pManager != null) {
				activity.wifiP2pManager.requestPeers(activity.channel, new PeerListCallback(this));
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			if (activity.wifiP2pManager == null) {
				return;
			}
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			if (networkInfo.isConnected()) {
				if (activity.progressDialog != null) {
					activity.progressDialog.setMessage(activity.getString(StringIds.p2p_preparing));
				}
				activity.wifiP2pManager.requestConnectionInfo(activity.channel, new ConnectionInfoCallback(this));
			} else {
				// A disconnect counts as a failed send only while the dialog is showing; before
				// any tap, or after the dialog is gone, it is ignored.
				if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
					if (activity.transferTask != null) {
						activity.transferTask.cancelTransfer();
					}
					activity.disconnectP2p();
					try {
						DialogUtils.showOkDialogAndFinish(activity, activity.getString(StringIds.common_unsuccess), activity.getString(StringIds.p2p_disconnected));
					} catch(Exception e) {}
				} 
			}
		}
	}
}
