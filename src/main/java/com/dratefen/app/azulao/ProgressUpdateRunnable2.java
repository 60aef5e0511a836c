/*
 * Periodic progress tick that copies the service's playback position into the seek bar and
 * current-time label. It reschedules owner.progressUpdater every 1000 ms while playing.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio155419 owner;

    ProgressUpdateRunnable2(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // With no service, nothing is updated and nothing is rescheduled.
        if(owner.audioService != null)
            if(owner.seekBar != null) {
                int i = owner.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows "0:00"
                // instead of a formatted time.
                if(i != -1) {
                    owner.seekBar.setProgress(i);
                    owner.setCurrentTime(Audio155419.formatTime(i));
                } else {
                    owner.seekBar.setProgress(i);
                    owner.setCurrentTime("0:00");
                }
                // The tick chain stops once playback is not running, and another schedule is
                // needed to resume it.
                if(owner.audioService.isPlaying())
                    owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
            } else {
                // Without a seek bar, it falls back to refreshing the playback state.
                Audio155419.refreshPlaybackState();
            }
    }
}
