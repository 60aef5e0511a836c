package com.dratefen.app.azulao;

/**
 * Updates the SeekBar and time display for the currently playing track.
 */
final class ProgressUpdater implements Runnable {
	final Audio155417 audio;
	
	ProgressUpdater(final Audio155417 audioActivity)
	{
		audio = audioActivity;
	}
	
	/**
	 * Shows the current position of the audio service and
	 * schedules the next update a second later while it is playing.
	 */
    @Override
	public final void run()
	{
		if (audio.audioService != null)
		{
			if (audio.seekBar != null)
			{
				final int position = audio.audioService.getPosition();
				// A position of -1 is shown as "0:00", and the seek bar is still set to -1.
				if (position != -1)
				{
					audio.seekBar.setProgress(position);
					audio.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					audio.seekBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}
				// Reschedules only while the service is playing. Once playback stops, this chain
				// ends until the runnable is posted again.
				if (audio.audioService.isPlaying())
				{
					audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
				}
			}
		}
	}
}
