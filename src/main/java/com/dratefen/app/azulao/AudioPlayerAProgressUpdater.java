/*
 * Moves the seek bar and time label to the audio service's position, then posts itself again after
 * one second while playing. One post therefore starts a loop that ends when playback stops.
 */
package com.dratefen.app.azulao;

final class AudioPlayerAProgressUpdater implements Runnable {
    final Audio155437 player;

    AudioPlayerAProgressUpdater(Audio155437 p) {
        player = p;
    }

    @Override
    public final void run() {
        if (player.audioService != null) {
            if (player.seekBar != null) {
                int pos = player.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (pos != -1) {
                    player.seekBar.setProgress(pos);
                    player.setTimeCurrent(Audio155437.formatTime(pos));
                } else {
                    player.seekBar.setProgress(pos);
                    player.setTimeCurrent("0:00");
                }
                if (player.audioService.isPlaying()) {
                    player.seekBar.postDelayed(player.progressUpdater, 1000);
                }
            }
        }
    }
}
