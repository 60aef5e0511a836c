/*
 * When the dialog is cancelled, stops any running metadata task with interruption, forgets the
 * task and its pending item, and removes dialog 3; with no task it does nothing.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener6 implements DialogInterface.OnCancelListener {
	final Audio155440 activity;

	CancelTaskListener6(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog) {
		if (activity.metadataTask != null) {
			activity.metadataTask.cancel(true);
			activity.metadataTask = null;
			activity.pendingItem = null;
			activity.removeDialog(3);
		}
	}
}
