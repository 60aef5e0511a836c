/*
 * Clears Audio155422's showingTrackInfo flag on any dialog button click, whatever button index is
 * passed.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final Audio155422 owner;

	DismissClickListener(Audio155422 audio) {
		owner = audio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.showingTrackInfo = false;
	}
}
