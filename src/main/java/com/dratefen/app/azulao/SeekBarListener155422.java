package com.dratefen.app.azulao;

import android.widget.SeekBar;

/**
 * A drag of the seek bar seeks the service while it plays this playlist; the elapsed time follows
 * the thumb.
 */
final class SeekBarListener155422 implements SeekBar.OnSeekBarChangeListener {
	final Audio155422 owner;

	SeekBarListener155422(Audio155422 audio) {
		owner = audio;
	}

	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		if (fromUser && owner.audioService != null) {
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
