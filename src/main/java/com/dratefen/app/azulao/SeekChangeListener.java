/*
 * Turns user drags of the seek bar into seeks on the activity's audio service, and makes the
 * elapsed-time label follow the thumb.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

    final Audio155420 activity;

    SeekChangeListener(Audio155420 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act; progress set by the periodic update arrives with fromUser false.
        if (fromUser && activity.audioService != null) {
            // If the service plays another playlist, no seek is sent, but the label below still
            // follows the drag.
            if (activity.isServicePlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            // Progress is in milliseconds, so 75000 shows as 1:15.
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
