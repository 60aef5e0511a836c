/*
 * Sets the seek bar and elapsed-time label from the audio service's position. It reposts itself
 * every second only while the service plays, so pausing or stopping ends the loop.
 */
package com.dratefen.app.azulao;

final class PositionUpdater155443 implements Runnable {

    final Audio155443 activity;

    PositionUpdater155443(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Without a bound service or a seek bar, nothing is updated and no repost is made.
        if (activity.audioService != null && activity.seekBar != null) {
            int pos = activity.audioService.getPosition();
            // A position of -1 means no track; the label then shows 0:00.
            if (pos != -1) {
                activity.seekBar.setProgress(pos);
                activity.setTimeCurrent(TimeFormatter.format(pos));
            } else {
                activity.seekBar.setProgress(0);
                activity.setTimeCurrent("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            }
        }
    }
}
