package com.dratefen.app.azulao;

/**
 * Shows the track-info dialog once stream metadata has arrived.
 */
final class StartTrackRunnable implements Runnable {
	final Audio155427 audio;
	final AudioItem item;
	final TrackMetadata callback;

	StartTrackRunnable(Audio155427 activity, AudioItem obj, TrackMetadata cb) {
		audio = activity;
		item = obj;
		callback = cb;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.applyStreamMetadata(item, callback);
		audio.trackInfoScrollY = 0;
		// The flag is set before showing, so the listeners that clear it pair with this show.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
