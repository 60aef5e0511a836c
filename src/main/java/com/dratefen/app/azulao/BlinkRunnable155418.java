/*
 * Each run flips the current-time view between visible and invisible, so repeated scheduling makes
 * it blink; the shared blinkVisible flag picks the next state and is left unchanged when the view
 * is null.
 */
package com.dratefen.app.azulao;

import android.view.View;

final class BlinkRunnable155418 implements Runnable {

    final Audio155418 activity;

    BlinkRunnable155418(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
