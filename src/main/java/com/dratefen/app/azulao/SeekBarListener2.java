/*
 * Handles seek bar changes on an Audio155425 screen. User changes update the time text and also
 * seek the service while a playlist is playing. Programmatic changes and touch start and stop do
 * nothing.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekBarListener2
    implements SeekBar.OnSeekBarChangeListener
{

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Progress set from code arrives with fromUser false, so the periodic setProgress updates
        // never turn into seeks.
        if (fromUser && audio.audioService != null)
        {
            if (audio.isPlayingPlaylist())
            {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(TimeFormatter.format(progress));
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

    SeekBarListener2(Audio155425 audio1)
    {
        audio = audio1;
    }

    final Audio155425 audio;
}
