/*
 * Clears the owner's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * button it is.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class ClearDismissClickListener implements DialogInterface.OnClickListener {
	final Audio155423 owner;

	ClearDismissClickListener(Audio155423 audio) {
		owner = audio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.showingTrackInfo = false;
	}
}
