/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class TrackInfoErrorRunnable4 implements Runnable {
	final Audio155425 audio;

	TrackInfoErrorRunnable4(Audio155425 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
