/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
	final Audio155440 activity;

	DismissCancelListener(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
