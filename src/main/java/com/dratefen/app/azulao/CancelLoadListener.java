/*
 * On dialog cancel, cancels Audio155426's running info task, clears pendingItem and infoTask, and
 * removes dialog 3; it does nothing when no task is set.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
	final Audio155426 audio;

	CancelLoadListener(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.pendingItem = null;
			audio.infoTask = null;
			audio.removeDialog(3);
		}
	}

}
