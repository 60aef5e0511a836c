/*
 * Handles user drags on Audio155424's seek bar: with a service bound, it seeks only when the
 * owner's playlist is the one playing, and it refreshes the time label in every such case. Touch
 * start and stop need no action.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class PlaybackSeekListener2 implements SeekBar.OnSeekBarChangeListener {
	final Audio155424 owner;

	PlaybackSeekListener2(Audio155424 audio) {
		owner = audio;
	}

	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		if (fromUser && (owner.audioService != null)) {
			if (owner.isServicePlayingPlaylist()) {
				owner.audioService.seekTo(progress);
			}
			owner.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	public final void onStopTrackingTouch(SeekBar seekbar) {
	}
}
