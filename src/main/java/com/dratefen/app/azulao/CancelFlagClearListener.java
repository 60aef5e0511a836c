/*
 * Clears Audio155425's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelFlagClearListener implements DialogInterface.OnCancelListener {
	final Audio155425 audio;

	CancelFlagClearListener(Audio155425 activity) {
		audio = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}

}
