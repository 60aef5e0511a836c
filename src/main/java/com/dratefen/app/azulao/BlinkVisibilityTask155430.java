package com.dratefen.app.azulao;

import android.view.View;

/**
 * Each run shows or hides the current-time view (0 is VISIBLE, 4 is INVISIBLE), so repeated runs
 * make it blink.
 */
final class BlinkVisibilityTask155430 implements Runnable {
    final Audio155430 activity;

    BlinkVisibilityTask155430(Audio155430 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        boolean nextVisible = false;
        // With no view, nothing happens and timeCurrentVisible keeps its value.
        if (activity.timeCurrentView != null) {
            if (activity.timeCurrentVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            if (!activity.timeCurrentVisible) {
                nextVisible = true;
            }
            // When timeCurrentVisible is true the view is shown now, and the flag flips so the next run
            // hides it.
            activity.timeCurrentVisible = nextVisible;
        }
    }
}
