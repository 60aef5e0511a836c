/*
 * Copies the service's playback position to the seek bar and time label, then reposts itself one
 * second later while playback continues, so the updates stop once playing stops.
 */
package com.dratefen.app.azulao;

final class ProgressUpdater155440 implements Runnable {
	final Audio155440 activity;

	ProgressUpdater155440(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int current = activity.audioService
						.getPosition();
				// A position of -1 is still set on the seek bar, but the label shows 0:00 instead
				// of a formatted time.
				if (current != -1) {
					activity.seekBar.setProgress(current);
					activity.setCurrentTime(TimeFormatter.format(current));
				} else {
					activity.seekBar.setProgress(current);
					activity.setCurrentTime("0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar
							.postDelayed(activity.progressRunnable,
									(long) 1000);
				}
			} else {
				// Without a seek bar only the status text is refreshed, and no repost is
				// scheduled.
				Audio155440.refreshStatusText();
			}
		}
	}
}
