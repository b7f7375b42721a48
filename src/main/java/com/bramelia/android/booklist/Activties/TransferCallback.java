/*
 * Moves the progress dialog through its stages as ReceiveTask reports. When the transfer ends, it
 * tears down P2P state, closes the dialog and shows a result dialog that also finishes the
 * activity.
 */
package com.bramelia.android.booklist.Activties;

import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.catalog.ReceiveTask;
import com.bramelia.android.util.DialogUtils;

class TransferCallback implements
    ReceiveTask.ReceiveListener {

  final ConnectionInfoHandler handler;

  TransferCallback(final ConnectionInfoHandler connectionInfoHandler) {
    this.handler = connectionInfoHandler;
  }

  @Override
  public void onProgress(final int current,
                         final int total) {
    // Equal counts, including 0 of 0, switch the dialog to an indeterminate finalizing message.
    if (current == total) {
      handler.receiver.activity.progressDialog
          .setMessage(handler.receiver.activity
              .getString(
                  StringIds.p2p_finalizing));
      handler.receiver.activity.progressDialog
          .setIndeterminate(true);
    } else {
      handler.receiver.activity.progressDialog
          .setIndeterminate(false);
      handler.receiver.activity.progressDialog
          .setMessage(handler.receiver.activity
              .getString(
                  StringIds.p2p_downloading));
      // Both values are shown in units of 1024 with truncation. For example, 5120 of 20480 shows 5
      // of 20, and 1000 of 20480 shows 0 of 20.
      handler.receiver.activity.progressDialog
          .setProgress(current / 1024);
      handler.receiver.activity.progressDialog
          .setMax(total / 1024);
    }
  }

  @Override
  public void onError(String message) {
    handler.receiver.activity.resetP2pState();
    handler.receiver.activity.progressDialog
        .dismiss();
    // Unlike in onSuccess, any exception from showing the dialog is swallowed here and does not
    // propagate.
    try {
      DialogUtils.showOkDialogAndFinish(
          handler.receiver.activity,
          handler.receiver.activity
              .getString(StringIds.common_unsuccess),
          message);
    } catch (Exception e) {

    }

  }

  @Override
  public void onSuccess() {
    handler.receiver.activity.resetP2pState();
    handler.receiver.activity.progressDialog
        .dismiss();
    DialogUtils.showOkDialogAndFinish(
        handler.receiver.activity,
        handler.receiver.activity
            .getString(StringIds.common_success),
        handler.receiver.activity
            .getString(
                StringIds.p2p_success_receive));
  }
}
