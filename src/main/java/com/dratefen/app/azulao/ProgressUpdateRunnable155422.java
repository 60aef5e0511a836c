package com.dratefen.app.azulao;

/**
 * Refreshes the seek bar and the elapsed time. It reposts itself every second only while playing,
 * so a pause or stop ends the loop.
 */
final class ProgressUpdateRunnable155422 implements Runnable {
	final Audio155422 owner;

	ProgressUpdateRunnable155422(Audio155422 audio) {
		owner = audio;
	}

	public final void run() {
		if (owner.audioService != null && owner.seekBar != null) {
			int pos = owner.audioService.getPosition();
			// -1 means no position is known; the label then shows 0:00.
			owner.seekBar.setProgress(Math.max(pos, 0));
			owner.setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

			if (owner.audioService.isPlaying()) {
				owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
			}
		}
	}
}
