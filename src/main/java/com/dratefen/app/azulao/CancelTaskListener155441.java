package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener155441 implements DialogInterface.OnCancelListener {
	final Audio155441 activity;

	CancelTaskListener155441(final Audio155441 activity) {
		this.activity = activity;
	}

	/**
	 * Cancelling the progress dialog stops the running track info task and removes dialog 3.
	 */
	public final void onCancel(final DialogInterface dialog) {
		if (activity.metadataTask != null) {
			activity.metadataTask.cancel(true);
			activity.metadataTask = null;
			activity.pendingItem = null;
			activity.removeDialog(3);
		}
	}
}
