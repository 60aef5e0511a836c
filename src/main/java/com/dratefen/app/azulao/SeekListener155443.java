/*
 * Makes a user drag of the seek bar seek the activity's audio service and show the thumb's
 * position as elapsed time.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekListener155443 implements SeekBar.OnSeekBarChangeListener {

    final Audio155443 activity;

    SeekListener155443(Audio155443 activity) {
        this.activity = activity;
    }

    /**
     * With no bound service, a drag does nothing at all, not even the label update.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act; progress set by the periodic update arrives with fromUser false.
        if (fromUser && activity.audioService != null) {
            // A drag while another playlist plays only moves the label.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            // Progress is in milliseconds, so 61000 shows as 1:01.
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
