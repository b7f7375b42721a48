/*
 * Receives the peer list requested by WifiStateReceiver and stores it as an array in the
 * activity's peers field. It then posts UpdatePeerAdapterTask to the UI thread to refresh the
 * list.
 */
package com.bramelia.android.booklist.Activties;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

class PeerListCallback implements WifiP2pManager.PeerListListener {
	final WifiStateReceiver receiver;

	PeerListCallback(WifiStateReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		receiver.activity.peers = peers.getDeviceList().toArray(new WifiP2pDevice[peers.getDeviceList().size()]);
		receiver.activity.runOnUiThread(new UpdatePeerAdapterTask(PeerListCallback.this));
	}
}
