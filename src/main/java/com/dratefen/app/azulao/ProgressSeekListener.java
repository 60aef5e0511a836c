/*
 * Turns user drags on the seek bar into seeks on the playback service and updates the time text to
 * match.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio155426 audio;

	ProgressSeekListener(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Changes with fromUser false, such as setProgress calls from the progress updater, are
		// ignored, so they never seek the service.
		if (!fromUser || audio.audioService == null) {
			return;
		}
		// The service seeks only while this playlist is playing; otherwise only the time text
		// moves.
		if (audio.isPlayingCurrentPlaylist()) {
			audio.audioService.seekTo(progress);
		}
		audio.setCurrentTime(TimeFormatter.format(progress));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

}
