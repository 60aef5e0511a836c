/*
 * Makes the current-time view of Audio155427 blink: each run shows or hides the view according to
 * timeCurrentVisible, then inverts that flag so that successive runs alternate.
 */
package com.dratefen.app.azulao;

import android.view.View;

final class BlinkVisibilityTask implements Runnable {
    final Audio155427 activity;

    BlinkVisibilityTask(Audio155427 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean nextVisible = false;
        // With no view, nothing happens and the flag keeps its value.
        if (activity.timeCurrentView != null) {
            if (activity.timeCurrentVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            if (!activity.timeCurrentVisible) {
                nextVisible = true;
            }
            activity.timeCurrentVisible = nextVisible;
        }
    }
}
