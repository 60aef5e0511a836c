/*
 * Forwards user drags of Audio155432's seek bar to the player service and updates the current time
 * label to the dragged position.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class PlaybackSeekListenerB
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio155432 activity;

    PlaybackSeekListenerB(Audio155432 audio155432)
    {
        activity = audio155432;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Programmatic progress updates have fromUser false and are skipped, so the periodic
        // updater cannot trigger a seek loop.
        if (fromUser && activity.audioService != null)
        {
            // Seeking applies only when the service is playing this screen's playlist; otherwise
            // only the label changes.
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
