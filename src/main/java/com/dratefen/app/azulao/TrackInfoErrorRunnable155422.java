package com.dratefen.app.azulao;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells that the track info could not be had.
 */
final class TrackInfoErrorRunnable155422 implements Runnable {
	final Audio155422 owner;

	TrackInfoErrorRunnable155422(Audio155422 audio) {
		owner = audio;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
