package com.dratefen.app.azulao;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, as its button does.
 */
final class DismissCancelListener155422 implements DialogInterface.OnCancelListener {
	final Audio155422 owner;

	DismissCancelListener155422(Audio155422 audio) {
		owner = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}
}
