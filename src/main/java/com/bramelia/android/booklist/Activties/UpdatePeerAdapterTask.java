/*
 * Runs on the UI thread and hands the activity's latest peers array to the RecyclerView's
 * WifiP2pDeviceAdapter.
 */
package com.bramelia.android.booklist.Activties;

import com.bramelia.android.booklist.adapter.WifiP2pDeviceAdapter;

class UpdatePeerAdapterTask implements Runnable {
	final PeerListCallback callback;

	UpdatePeerAdapterTask(PeerListCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		((WifiP2pDeviceAdapter) callback.receiver.recyclerView.getAdapter()).setDevices(callback.receiver.activity.peers);
	}
}
