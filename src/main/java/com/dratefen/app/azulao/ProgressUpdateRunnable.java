/*
 * Copies the service's playback position into the seek bar and time label, then reposts itself one
 * second later while playback continues, so the loop ends once the service is not playing.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateRunnable implements Runnable {

    final Audio155418 activity;

    ProgressUpdateRunnable(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int pos = activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted time.
                if (pos != -1) {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(Audio155418.formatTime(pos));
                } else {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            } else {
                // Without a seek bar, no repost happens.
            }
        }
    }
}
