/*
 * Reacts to changes of Audio155430's seek bar that the user makes. It seeks the audio service only
 * while the activity's playlist is playing, but always sets the time label to the new position.
 * Changes not made by the user are ignored, and so are all changes while audioService is null.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio155430 activity;

    SeekBarChangeListener(Audio155430 activity2) {
        activity = activity2;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }
}
