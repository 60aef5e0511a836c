/*
 * Clears Audio155423's showingTrackInfo flag when the dialog is cancelled, so the track-info state
 * is no longer marked as shown.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class ClearDismissOnCancelListener implements DialogInterface.OnCancelListener {
	final Audio155423 owner;

	ClearDismissOnCancelListener(Audio155423 audio) {
		owner = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}
}
