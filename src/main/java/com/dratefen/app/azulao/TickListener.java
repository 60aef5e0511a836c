package com.dratefen.app.azulao;

import android.view.View;

/**
 * Each tick flips the current-time label between VISIBLE and INVISIBLE, so it blinks while the
 * player is paused. INVISIBLE keeps the label's layout space.
 */
final class TickListener implements Runnable {

    final Audio155443 activity;

    TickListener(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setVisibility(
                    activity.timeCurrentView.getVisibility() == View.VISIBLE
                            ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
