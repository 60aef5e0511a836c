/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be had.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class UnableToLoadToast155441 implements Runnable {
	final Audio155441 activity;

	UnableToLoadToast155441(final Audio155441 activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
