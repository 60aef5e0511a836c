/*
 * Seek bar listener that applies user drags to the owner's playback.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekListener155419 implements android.widget.SeekBar.OnSeekBarChangeListener {
    final Audio155419 owner;

    SeekListener155419(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // The flag is true only for changes made by the user, so progress set by code does not
        // seek.
        if(flag && owner.audioService != null) {
            // The seek is sent only while the service plays the owner's playlist, but the time
            // label follows the drag either way.
            if(owner.isServicePlayingPlaylist())
                owner.audioService.seekTo(i);
            owner.setCurrentTime(Audio155419.formatTime(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
