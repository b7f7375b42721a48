/*
 * Turns Wi-Fi P2P broadcasts into status text and transfer control for P2PShareReceiveActivity. It
 * holds the account and book that ConnectionInfoHandler passes on to ReceiveTask. State changes
 * update the status and restart discovery. A connection starts the transfer through
 * ConnectionInfoHandler, and a disconnection during an unfinished transfer aborts it with an error
 * dialog. Peers-changed and this-device-changed actions are registered but fall through both
 * branches and do nothing.
 */
package com.bramelia.android.booklist.Activties;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.TextView;

import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.DialogUtils;

class WifiDirectReceiver extends BroadcastReceiver {

  final P2PShareReceiveActivity activity;

  final TextView statusView;
  final Account account;
  final Book book;

  WifiDirectReceiver(
      P2PShareReceiveActivity activity,
      TextView textViewStatus, Account account,
      Book book) {
    this.activity = activity;
    statusView = textViewStatus;
    this.account = account;
    this.book = book;
  }

  @Override
  public void onReceive(Context context,
                        Intent intent) {
    String action = intent.getAction();

    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(
        action)) {
      // -1 is the fallback when the extra is absent, and it takes the Wi-Fi-off branch.
      int stateExtra = intent
          .getIntExtra(
              WifiP2pManager.EXTRA_WIFI_STATE,
              -1);
      if (stateExtra == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
        statusView.setText(
            StringIds.p2p_waiting);
        activity.p2pManager
            .discoverPeers(
                activity.channel,
                null);

      } else {
        statusView.setText(
            StringIds.p2p_wifioff);
      }
    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(
        action)) {
      if (activity.p2pManager == null) {
        return;
      }
      NetworkInfo networkInfo = intent
          .getParcelableExtra(
              WifiP2pManager.EXTRA_NETWORK_INFO);
      // A new ConnectionInfoHandler on each connected broadcast is harmless, because the handler
      // returns early once receiveTask exists.
      if (networkInfo.isConnected()) {
        activity.p2pManager
            .requestConnectionInfo(
                activity.channel,
                new ConnectionInfoHandler(
                    this));

      } else {
        // Only a visible dialog with a started task that has not succeeded counts as a failed
        // transfer. A disconnect after success, or before any transfer starts, is ignored.
        if (activity
            .progressDialog != null
            && activity.progressDialog
            .isShowing()
            && activity.receiveTask != null
            && activity.receiveTask
            .isSucceeded() == false) {
          activity.progressDialog
              .dismiss();
          activity.receiveTask
              .cancelTask();
          activity.resetP2pState();
          DialogUtils
              .showOkDialogAndFinish(
                  activity,
                  activity.getString(
                      StringIds.common_unsuccess),
                  activity.getString(
                      StringIds.p2p_disconnected));
        }
      }
    }
  }

}
