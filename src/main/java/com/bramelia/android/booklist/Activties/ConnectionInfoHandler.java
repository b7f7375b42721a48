/*
 * Reacts to the connection info requested once the P2P link comes up. It shows a progress dialog
 * on the owning activity that cannot be dismissed, then starts a ReceiveTask with the link info,
 * account and book. The dialog's Cancel button goes to CancelClickListener, and the task reports
 * through TransferCallback. Both reach back through this handler to the same receiver and activity
 * fields.
 */
package com.bramelia.android.booklist.Activties;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;

import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.catalog.ReceiveTask;

class ConnectionInfoHandler implements
    WifiP2pManager.ConnectionInfoListener {

  final WifiDirectReceiver receiver;

  ConnectionInfoHandler(WifiDirectReceiver wifiDirectReceiver) {
    this.receiver = wifiDirectReceiver;
  }

  @Override
  public void onConnectionInfoAvailable(
      final WifiP2pInfo info) {
    // A repeated "connected" broadcast must not open a second task on the same port.
    if (receiver.activity.receiveTask != null) return;
    // The dialog is built before the task so that TransferCallback always finds progressDialog
    // set. It starts indeterminate with max and progress at zero, until the first onProgress call
    // supplies sizes.
    receiver.activity.progressDialog =
        new ProgressDialog(
        receiver.activity);
    receiver.activity.progressDialog
        .setCancelable(false);
    receiver.activity.progressDialog
        .setCanceledOnTouchOutside(
            false);
    receiver.activity.progressDialog
        .setButton(
            DialogInterface.BUTTON_NEGATIVE,
            receiver.activity
                .getString(
                    StringIds.cancel),
            new CancelClickListener(
                this));
    receiver.activity.progressDialog
        .setProgressStyle(
            ProgressDialog.STYLE_HORIZONTAL);
    receiver.activity.progressDialog
        .setIndeterminate(true);
    receiver.activity.progressDialog
        .setMax(0);
    receiver.activity.progressDialog
        .setProgress(0);
    receiver.activity.progressDialog
        .setMessage(
            receiver.activity.getString(
                StringIds.p2p_preparing));
    receiver.activity.progressDialog
        .show();

    // receiveTask is assigned before the task executes, so the guard above skips any later
    // connection broadcast.
    receiver.activity.receiveTask =
        new ReceiveTask(
            receiver.activity, info,
            receiver.account,
            receiver.book,
            new TransferCallback(
                this));
    receiver.activity.receiveTask
        .executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
