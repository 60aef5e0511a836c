/*
 * Handles the other activity's seek bar the same way: user drags with a bound service update the
 * time label, and the service seeks only while it plays this activity's playlist.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class ProgressSeekListenerSecond implements
		SeekBar.OnSeekBarChangeListener {
	final Audio155441 activity;

	ProgressSeekListenerSecond(final Audio155441 activity) {
		this.activity = activity;
	}

	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}

	public final void onProgressChanged(final SeekBar seekBar,
			final int progress, final boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.isPlayingThisPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(TimeFormatter
					.format(progress));
		}
	}
}
