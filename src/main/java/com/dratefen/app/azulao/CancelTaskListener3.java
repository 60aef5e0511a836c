/*
 * When the dialog is cancelled, cancels any running track-info task, forgets both it and the
 * pending item, and removes dialog 3.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {
	final Audio155422 owner;

	CancelTaskListener3(Audio155422 audio) {
		owner = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		if (owner.trackInfoTask != null) {
			owner.trackInfoTask.cancel(true);
			owner.trackInfoTask = null;
			owner.pendingItem = null;
			owner.removeDialog(3);
		}
	}
}
