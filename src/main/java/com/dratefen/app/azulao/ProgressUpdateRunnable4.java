/*
 * Copies the audio service's playback position into an Audio155425 screen's seek bar and
 * current-time text. It reposts one second later only while the service is playing, so updates
 * stop once playback stops.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateRunnable4
    implements Runnable
{

    ProgressUpdateRunnable4(Audio155425 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        if (audio.audioService != null)
        {
            if (audio.seekBar != null)
            {
                int i = audio.audioService.getPosition();
                // A position of -1 is still written to the bar, but the text shows "0:00" instead
                // of a formatted time.
                if (i != -1)
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTimeText("0:00");
                }
                if (audio.audioService.isPlaying())
                {
                    // Reposts the screen's progressRunnable field, not necessarily this instance.
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
                }
            } else
            {
                // Without a seek bar, only the player state is logged and nothing is reposted.
                Audio155425.logPlayerState();
            }
        }
    }

    final Audio155425 audio;
}
