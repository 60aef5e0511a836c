/*
 * Turns user drags on Audio155427's seek bar into service seeks and updates its time text.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class TrackSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio155427 audio;

	TrackSeekListener(Audio155427 activity) {
		audio = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Programmatic progress changes and an unbound service are ignored.
		if (!fromUser || audio.audioService == null) {
			return;
		}
		// The service seeks only when this playlist is the one playing, while the time text always
		// follows the drag.
		if (audio.isPlayingCurrentPlaylist()) {
			audio.audioService.seekTo(progress);
		}
		audio.setTimeCurrent(TimeFormatter.format(progress));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

}
