/*
 * Applies user drags on the seek bar. A touch change updates the time label and, only while a
 * playlist is playing, also seeks the service. Programmatic changes, such as ProgressUpdater's
 * setProgress calls, are ignored, and touch start and stop do nothing.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {

	final Audio155417 audio;

    SeekListener(final Audio155417 a)
	{
		audio = a;
	}

    @Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress,
		final boolean fromTouch) 
    {
    	if (fromTouch && audio.audioService != null)
    	{
			if (audio.isPlayingPlaylist())
			{
				audio.audioService.seekTo(progress);
			} 
			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}

    @Override
	public final void onStartTrackingTouch(final SeekBar seekBar)
	{

	}

    @Override
	public final void onStopTrackingTouch(final SeekBar seekBar)
	{

	}
}
