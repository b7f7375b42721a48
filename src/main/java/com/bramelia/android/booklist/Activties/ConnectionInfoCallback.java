package com.bramelia.android.booklist.Activties;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.artifex.mupdfdemo.c_2;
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
		// Every call creates a new task and overwrites the stored reference.
		receiver.activity.transferTask = new SendTask(receiver.activity, info, receiver.book, new TransferProgressListener(this));
		receiver.activity.transferTask.executeOnExecutor(c_2.h);
	}
}
