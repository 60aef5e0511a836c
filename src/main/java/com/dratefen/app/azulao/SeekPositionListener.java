/*
 * Relays the user's drags on the seek bar to the player's audio service, and shows the dragged
 * position in the elapsed-time label.
 */
package com.dratefen.app.azulao;

import android.widget.SeekBar;

final class SeekPositionListener implements SeekBar.OnSeekBarChangeListener {
    final Audio155437 player;

    SeekPositionListener(Audio155437 p) {
        player = p;
    }

    /**
     * Only drags by the user seek; the progress updater sets the bar with fromUser false.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && player.audioService != null) {
            // No seek is sent while the service plays another playlist, but the label still
            // follows the drag.
            if (player.isPlayingPlaylist()) {
                player.audioService.seekTo(progress);
            }
            // A null audioService skips this as well, so the label stays unchanged.
            player.setTimeCurrent(Audio155437.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
