/*
 * Copies the service's position to the seek bar and time text, and reposts itself every 1000 ms
 * while playing.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateRunnable5 implements Runnable {
	final Audio155426 audio;

	ProgressUpdateRunnable5(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		AudioService service;
		int pos;

		service = audio.audioService;
		if (service == null) {
			return;
		}
		// Without a seek bar the loop stops until started again.
		if (audio.seekBar == null) {
			return;
		}
		pos = service.getPosition();
		// A position of -1 shows "0:00", while the bar itself still receives -1.
		if (pos != -1) {
			audio.seekBar.setProgress(pos);
			audio.setCurrentTime(TimeFormatter.format(pos));
		} else {
			audio.seekBar.setProgress(pos);
			audio.setCurrentTime("0:00");
		}
		// Reposting only while playing lets the loop end when playback pauses or stops.
		if (service.isPlaying()) {
			audio.seekBar.postDelayed(audio.progressRunnable, 1000);
		}
	}

}
