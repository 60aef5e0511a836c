package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissCancelListener155441 implements DialogInterface.OnCancelListener {
	final Audio155441 activity;

	DismissCancelListener155441(final Audio155441 activity) {
		this.activity = activity;
	}

	/**
	 * Cancelling the dialog clears showingTrackInfo, as the OK button does.
	 */
	public final void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
