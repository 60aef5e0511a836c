package com.dratefen.app.azulao;

/**
 * Refreshes Audio155432's seek bar and current time text from the service position. It reposts
 * activity.seekBarUpdater every 1000 ms while playback continues, and does nothing if no audio
 * service is bound.
 */
final class ProgressUpdateRunnableB
    implements Runnable
{
    final Audio155432 activity;

    ProgressUpdateRunnableB(Audio155432 audio155432)
    {
        activity = audio155432;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
            if (activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // A position of -1 is displayed as 0:00 rather than passed to TimeFormatter, but
                // setProgress still receives the raw -1.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // The one-second repost happens only while playing; a pause or stop ends the
                // updates.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
            } else
            {
                // When the seek bar is missing, the static refreshStatus is called instead, with
                // no repost.
                Audio155432.refreshStatus();
            }
    }
}
