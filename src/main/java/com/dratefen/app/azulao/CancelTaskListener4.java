/*
 * On dialog cancel, cancels Audio155425's running info task, clears infoTask and trackInfoItem,
 * and removes dialog 3; it does nothing when no task is set.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener4 implements DialogInterface.OnCancelListener {
	final Audio155425 audio;

	CancelTaskListener4(Audio155425 activity) {
		audio = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.infoTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(3);
		}
	}

}
