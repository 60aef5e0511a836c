/*
 * For user drags while a service is bound, seeks only when the service is playing the owner's
 * playlist, but updates the time label either way; programmatic progress changes are ignored.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio155423 owner;

	PlaybackSeekListener(Audio155423 audio) {
		owner = audio;
	}

	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
		if (flag && (owner.audioService != null)) {
			if (owner.isServicePlayingPlaylist()) {
				owner.audioService.seekTo(i);
			}
			owner.setCurrentTimeText(TimeFormatter.format(i));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	public final void onStopTrackingTouch(SeekBar seekbar) {
	}
}
