/*
 * Refreshes the seek bar and time label from the playback position, then reposts the activity's
 * progressUpdater one second later while playing.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateTask2 implements Runnable
{
	private final Audio155434 audio;
	
	ProgressUpdateTask2(Audio155434 activity)
	{
		this.audio= activity;
	}
	
	public final void run()
	{
		if(this.audio.audioService!= null)
		{
			// Update SeekBar
			if(this.audio.seekBar!= null)
			{
				// Get current time, -1 if unknown
				final int pos=
					this.audio.audioService.getPosition();
				if(pos!= -1)
				{
					this.audio.seekBar.setProgress(pos);
					final String time= TimeFormatter.format(pos);
					this.audio.setCurrentTime(time);
				}
				else
				{
					// pos is -1 here, so the bar is passed -1 while the label shows 0:00.
					this.audio.seekBar.setProgress(pos);
					this.audio.setCurrentTime("0:00");
				}
				
				// Register next update
				if(this.audio.audioService.isPlaying())
				{
					this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
				}
			}
		}
	}
}
