/*
 * Acts only on drags made by the user while a playback service is bound: the service seeks only
 * when it is playing this activity's playlist, but the time label always shows the dragged
 * position formatted by TimeFormatter.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class ProgressSeekListener2 implements
		SeekBar.OnSeekBarChangeListener {
	final Audio155440 activity;

	ProgressSeekListener2(final Audio155440 activity) {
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
