package com.dratefen.app.azulao;

import android.widget.TextView;

final class AudioPlayerBBlinkRunnable implements Runnable {
    final Audio155439 player;

    AudioPlayerBBlinkRunnable(Audio155439 p) {
        player = p;
    }

    /**
     * Each run flips timeCurrentView once, with blinkVisible as the toggle, so repeated posts
     * make it blink; does nothing while the view is null.
     */
    @Override
    public final void run() {
        if (player.timeCurrentView != null) {
            if (player.blinkVisible) {
                player.timeCurrentView.setVisibility(TextView.VISIBLE);
            } else {
                player.timeCurrentView.setVisibility(TextView.INVISIBLE);
            }
            player.blinkVisible = !player.blinkVisible;
        }
    }
}
