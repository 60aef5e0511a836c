/*
 * Closes dialog 3 and shows a long toast telling the user that the track info could not be loaded.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio155423 owner;

	UnableToGetInfoRunnable(Audio155423 audio) {
		owner = audio;
	}

	public final void run() {
		owner.removeDialog(3 /* id */);
		Toast.makeText(owner /* context */, R.string.unable_to_get_track_info /* resId */, Toast.LENGTH_LONG /* duration */).show();
	}
}
