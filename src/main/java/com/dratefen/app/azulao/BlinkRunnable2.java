/*
 * Performs one blink step for the current-time view: it shows the view when blinkOn is true and
 * hides it otherwise, then flips blinkOn so the next run does the opposite.
 */
package com.dratefen.app.azulao;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio155419 owner;

    BlinkRunnable2(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // With no view, neither the visibility nor blinkOn changes, so the next run repeats the
        // same step.
        if(owner.currentTimeView != null) {
            if(owner.blinkOn)
                owner.currentTimeView.setVisibility(View.VISIBLE);
            else
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            boolean nextBlinkOn;
            if(!owner.blinkOn)
                nextBlinkOn = true;
            else
                nextBlinkOn = false;
            owner.blinkOn = nextBlinkOn;
        }
    }
}
