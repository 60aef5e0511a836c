/*
 * Handles seek bar drags: only user changes count, the service seeks only while the activity is
 * playing its playlist, and the time label follows the thumb either way.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio155418 activity;

    SeekBarListener(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates made with setProgress arrive with fromUser false, so the progress runnable's
        // writes never trigger a seek.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio155418.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
