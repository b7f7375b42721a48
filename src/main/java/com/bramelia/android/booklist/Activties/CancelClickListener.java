/*
 * Handles the Cancel button on the receive progress dialog. It stops any running receive task,
 * tears down the Wi-Fi P2P state and then closes the receiving activity.
 */
package com.bramelia.android.booklist.Activties;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

  final ConnectionInfoHandler handler;

  CancelClickListener(
      final ConnectionInfoHandler connectionInfoHandler) {
    this.handler = connectionInfoHandler;
  }

  @Override
  public void onClick(final DialogInterface dialog,
                      final int which) {
    if (handler
        .receiver.activity.receiveTask != null) {
      handler.receiver.activity.receiveTask
          .cancelTask();
    }
    handler.receiver.activity.resetP2pState();
    handler.receiver.activity
        .finish();
  }
}
