/*
 * Clears Audio155425's showingTrackInfo flag whenever any button of the attached dialog is
 * clicked.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class ClickFlagClearListener implements DialogInterface.OnClickListener {
	final Audio155425 audio;

	ClickFlagClearListener(Audio155425 activity) {
		audio = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		audio.showingTrackInfo = false;
	}

}
