/*
 * Clears Audio155426's showingTrackInfo flag whenever any button of the attached dialog is
 * clicked.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogFlagClickListener implements DialogInterface.OnClickListener {
	final Audio155426 audio;

	DialogFlagClickListener(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}

}
