package com.dratefen.app.azulao;

/**
 * Updates Audio155431's seek bar and time label from the player position. While the service is
 * playing, it posts activity.seekBarUpdater again after 1000 ms, so updates repeat each second
 * until playback stops.
 */
final class ProgressUpdateRunnable6
    implements Runnable
{
    final Audio155431 activity;

    ProgressUpdateRunnable6(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
            if (activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted, although the bar
                // still receives -1.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // When the player is not playing, nothing is rescheduled and the loop ends until
                // seekBarUpdater is posted again.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
            } else
            {
                // With the service bound but no seek bar, only the static refreshStatus runs, and
                // nothing is rescheduled.
                Audio155431.refreshStatus();
            }
    }
}
