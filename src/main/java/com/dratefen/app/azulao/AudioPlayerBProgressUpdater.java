/*
 * Copies the audio service's position into the seek bar and time label, then posts itself again
 * after one second while playing. A single post keeps the display moving until playback stops.
 */
package com.dratefen.app.azulao;

final class AudioPlayerBProgressUpdater implements Runnable {
    final Audio155439 player;

    AudioPlayerBProgressUpdater(Audio155439 p) {
        player = p;
    }

    @Override
    public final void run() {
        if (player.audioService != null) {
            if (player.seekBar != null) {
                int pos = player.audioService.getPosition();
                // A position of -1 still reaches the seek bar, but the label reads 0:00.
                if (pos != -1) {
                    player.seekBar.setProgress(pos);
                    player.setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    player.seekBar.setProgress(pos);
                    player.setTimeCurrent("0:00");
                }
                if (player.audioService.isPlaying()) {
                    player.seekBar.postDelayed(player.positionUpdater, 1000);
                }
            } else {
                Audio155439.refreshPlaybackState();
            }
        }
    }
}
