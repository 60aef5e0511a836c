/*
 * On dialog cancel, stops Audio155423's running track-info task, clears it and the pending item,
 * and removes dialog 3; it does nothing when no task exists.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
	final Audio155423 owner;

	CancelTaskOnCancelListener(Audio155423 audio) {
		owner = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		if (owner.trackInfoTask != null) {
			owner.trackInfoTask.cancel(true);
			owner.trackInfoTask = null;
			owner.pendingItem = null;
			owner.removeDialog(3 /* id */);
		}
	}
}
