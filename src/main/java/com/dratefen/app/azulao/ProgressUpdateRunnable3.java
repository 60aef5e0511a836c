/*
 * Polls the service position into Audio155423's seek bar and time label, then schedules itself one
 * second later only while audio is playing, so each stop ends the loop.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateRunnable3 implements Runnable {
	final Audio155423 owner;

	ProgressUpdateRunnable3(Audio155423 audio) {
		owner = audio;
	}

	public final void run() {
		if (owner.audioService != null) {
			if (owner.seekBar != null) {
				int pos = owner.audioService.getPosition();
				// The -1 position still goes to the seek bar, but the label shows 0:00 instead of
				// a formatted time.
				if (pos != -1) {
					owner.seekBar.setProgress(pos);
					owner.setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					owner.seekBar.setProgress(pos);
					owner.setCurrentTimeText("0:00");
				}

				if (owner.audioService.isPlaying()) {
					owner.seekBar.postDelayed(owner.progressUpdater, 1000 /* delayMillis */);
				}
			}
		}
	}
}
