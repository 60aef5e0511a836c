package com.dratefen.app.azulao;

/**
 * Toggles the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
 * label's layout space.
 */
final class BlinkRunnable implements Runnable {

    final Audio155418 activity;

    BlinkRunnable(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
