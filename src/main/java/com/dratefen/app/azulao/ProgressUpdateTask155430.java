/*
 * Copies the service's playback position into Audio155430's seek bar and time label. While the
 * service is playing, it posts activity.progressUpdater on the seek bar again after 1000 ms, so
 * updates stop once playback stops or the service or seek bar is null.
 */
package com.dratefen.app.azulao;

final class ProgressUpdateTask155430 implements Runnable {
    final Audio155430 activity;

    ProgressUpdateTask155430(Audio155430 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setTimeCurrent(TimeFormatter.format(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setTimeCurrent("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                    return;
                }
                return;
            }
        }
    }
}
