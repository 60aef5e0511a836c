/*
 * Forwards user drags of Audio155431's seek bar to the player service and keeps the current time
 * label in step with the thumb.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class PlaybackSeekListener3
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio155431 activity;

    PlaybackSeekListener3(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Only changes made by the user act here; setProgress calls from the progress updater
        // arrive with fromUser false, so they cause no seek.
        if (fromUser && activity.audioService != null)
        {
            // The service seeks only when it is playing this screen's playlist, but the time label
            // follows the thumb either way.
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
