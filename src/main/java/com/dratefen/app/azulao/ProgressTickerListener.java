package com.dratefen.app.azulao;

import android.view.View;

/**
 * Each tick flips the current-time label between VISIBLE and INVISIBLE, so it blinks while the
 * player is paused. INVISIBLE keeps the label's layout space.
 */
final class ProgressTickerListener implements Runnable {

    final Audio155420 activity;

    ProgressTickerListener(Audio155420 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(
                    activity.currentTimeView.getVisibility() == View.VISIBLE
                            ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
