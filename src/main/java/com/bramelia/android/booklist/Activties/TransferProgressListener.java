/*
 * Relays SendTask's progress and result to P2PShareSendActivity's progress dialog, which it
 * reaches through the ConnectionInfoCallback that created it. Success and failure each dismiss the
 * dialog and then show a final one through showOkDialogAndFinish.
 */
package com.bramelia.android.booklist.Activties;

import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.catalog.ReceiveTask;
import com.bramelia.android.util.DialogUtils;

class TransferProgressListener implements ReceiveTask.ReceiveListener {
	final ConnectionInfoCallback callback;

	TransferProgressListener(ConnectionInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onProgress(int progress, int max) {
		callback.receiver.activity.progressDialog.setMessage(callback.receiver.activity.getString(StringIds.p2p_transfering));
		callback.receiver.activity.progressDialog.setIndeterminate(false);
		// Byte counts are shown in KB by integer division: 5,242,880 of 10,485,760 bytes shows as
		// 5120 of 10240, and any value under 1024 shows as 0.
		callback.receiver.activity.progressDialog.setProgress(progress / 1024);
		callback.receiver.activity.progressDialog.setMax(max / 1024);
	}

	@Override
	public void onError(String message) {
		if (callback.receiver.activity.progressDialog != null) {
			callback.receiver.activity.progressDialog.dismiss();
		}
		try {
			DialogUtils.showOkDialogAndFinish(callback.receiver.activity, callback.receiver.activity.getString(StringIds.common_unsuccess), message);
		} catch(Exception e) {}
	}

	@Override
	public void onSuccess() {
		if (callback.receiver.activity.progressDialog != null) {
			callback.receiver.activity.progressDialog.dismiss();
		}
		DialogUtils.showOkDialogAndFinish(callback.receiver.activity, callback.receiver.activity.getString(StringIds.common_success), callback.receiver.activity.getString(StringIds.p2p_success_send));
	}
}
