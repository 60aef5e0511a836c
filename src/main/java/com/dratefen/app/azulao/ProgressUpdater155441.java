/*
 * Updates the seek bar and current-time label from the audio service's position, and reposts
 * itself through the seek bar every second while the service plays.
 */
package com.dratefen.app.azulao;

final class ProgressUpdater155441 implements Runnable {
	final Audio155441 activity;

	ProgressUpdater155441(final Audio155441 activity) {
		this.activity = activity;
	}

	public final void run() {
		// Nothing happens until both the service and the seek bar are set.
		if (activity.audioService != null && activity.seekBar != null) {
			final int current = activity.audioService.getPosition();
			// A position of -1 shows "0:00" rather than a formatted time.
			activity.seekBar.setProgress(current);
			activity.setCurrentTime(current != -1 ? TimeFormatter.format(current) : "0:00");
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.progressRunnable, 1000);
			}
		}
	}
}
