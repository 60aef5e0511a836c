/*
 * Reacts to user-made seek bar changes while the service is set: seeks when the playlist is
 * playing and updates the time label from the progress.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener
{
	private final Audio155434 audio;
	
	SeekBarListener3(Audio155434 activity)
	{
		this.audio= activity;
	}
	
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{			
		// Programmatic setProgress calls arrive with fromUser false and are ignored here.
		if(fromUser && this.audio.audioService!= null)
		{
			// Seek only if playing playlist
			if(this.audio.isPlayingPlaylist())
			{
				this.audio.audioService.seekTo(progress);
			}
							
			final String time= TimeFormatter.format(progress);
			this.audio.setCurrentTime(time);			
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
