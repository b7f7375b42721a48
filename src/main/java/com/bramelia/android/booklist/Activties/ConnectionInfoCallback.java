package com.bramelia.android.booklist.Activties;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;

import com.bramelia.android.booklist.catalog.SendTask;

/**
 * Starts the send once group info is known. The task is stored on the activity so that Cancel and
 * a disconnect can stop it.
 */
class ConnectionInfoCallback implements WifiP2pManager.ConnectionInfoListener {
	final WifiStateReceiver receiver;

	ConnectionInfoCallback(WifiStateReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// Only the first call after a device was tapped starts the send; a repeated broadcast
		// would open a second task on the same port.
		if (receiver.activity.transferTask != null || receiver.activity.progressDialog == null) return;
		receiver.activity.transferTask = new SendTask(receiver.activity, info, receiver.book, new TransferProgressListener(this));
		receiver.activity.transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
