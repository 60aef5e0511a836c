/*
 * Applies user drags on the seek bar. The service seeks only when it is playing this player's
 * playlist, but the time label follows the drag in every case.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class AudioPlayerBSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio155439 player;

    AudioPlayerBSeekBarListener(Audio155439 p) {
        player = p;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress set from code, such as by the one-second updater, arrives with fromUser false
        // and is ignored.
        if (fromUser && player.audioService != null) {
            if (player.isPlayingCurrentPlaylist()) {
                player.audioService.seekTo(progress);
            }
            player.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
