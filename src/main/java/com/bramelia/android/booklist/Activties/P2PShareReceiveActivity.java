/*
 * Runs the receiving side of a Wi-Fi Direct book share. It registers WifiDirectReceiver for P2P
 * broadcasts, starts peer discovery and leaves the transfer to ConnectionInfoHandler and
 * ReceiveTask. receiveTask, progressDialog, p2pManager and channel are package-private because
 * those helper classes read and write them directly. resetP2pState is the shared teardown called
 * on cancel, success, error, disconnect and destroy, so it can run more than once per session.
 */
package com.bramelia.android.booklist.Activties;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.catalog.ReceiveTask;
import com.bramelia.android.booklist.model.Book;

import com.google.gson.Gson;

import java.lang.reflect.Method;

public class P2PShareReceiveActivity extends AppCompatActivity {
  /**
   * Stays null until connection info first arrives; a non-null value marks that a transfer has
   * started.
   */
  ReceiveTask receiveTask;

  WifiP2pManager p2pManager;
  WifiP2pManager.Channel channel;
  private BroadcastReceiver receiver;
  ProgressDialog progressDialog;

  /**
   * Uses reflection because deletePersistentGroup is not part of the public WifiP2pManager API.
   * Each id from 0 to 31 is tried, and the first exception ends the whole loop and is only logged.
   */
  private void deletePersistentGroups() {
    try {
      Method[] methods = WifiP2pManager.class.getMethods();
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals("deletePersistentGroup")) {
          // Delete any persistent group
          for (int netId = 0; netId < 32; netId++) {
            methods[i].invoke(p2pManager, channel,
                netId, null);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Null listeners make each call fire-and-forget, so teardown neither waits for nor checks any
   * result.
   */
  final void resetP2pState() {
    // disconnect
    p2pManager.removeGroup(channel, null);
    p2pManager.cancelConnect(channel, null);
    deletePersistentGroups();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      p2pManager.stopPeerDiscovery(channel, null);
      p2pManager.clearServiceRequests(channel, null);
      p2pManager.clearLocalServices(channel, null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.booklist_p2p_receive_activity);
    Book book = new Gson()
        .fromJson(getIntent().getExtras()
            .getString("BOOKLIST_TAG_BOOKLIST_ITEM"), Book.class);
    Account account = new Gson()
        .fromJson(getIntent().getExtras()
            .getString("https://api.e-sentral.com/index.php/devlogin/login"), Account.class);

    Toolbar toolbar = (Toolbar) findViewById(IdResources.toolbar);
    toolbar.setTitle(getString(StringIds.p2p_share_receive));
    toolbar.setSubtitle(book.getTitle());
    toolbar.setNavigationIcon(DrawableRes.ic_close_white_24dp);
    toolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });

    TextView textViewStatus = (TextView) findViewById(
        IdResources.booklist_p2p_receiver_activity_textview_status);
    // Shows the Wi-Fi-off state until the first state-changed broadcast says otherwise.
    textViewStatus.setText(StringIds.p2p_wifioff);

    receiver = new WifiDirectReceiver(this, textViewStatus, account,
        book);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(
        WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    intentFilter.addAction(
        WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

    intentFilter.addAction(
        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    intentFilter.addAction(
        WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

    // The manager and channel are set before registerReceiver, because the receiver's handlers use
    // both.
    p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
    channel = p2pManager.initialize(this, getMainLooper(), null);

    registerReceiver(this.receiver, intentFilter);

    // Discovery also restarts whenever the receiver sees P2P become enabled.
    p2pManager.discoverPeers(channel, null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    resetP2pState();
    unregisterReceiver(receiver);
  }

}
