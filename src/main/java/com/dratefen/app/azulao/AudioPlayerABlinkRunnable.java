/*
 * Each run shows or hides the player's timeCurrent view according to the blinkVisible flag, so
 * posting it repeatedly makes the time blink.
 */
package com.dratefen.app.azulao;

import android.widget.TextView;

final class AudioPlayerABlinkRunnable implements Runnable {
    final Audio155437 player;

    AudioPlayerABlinkRunnable(Audio155437 p) {
        player = p;
    }

    @Override
    public final void run() {
        if (player.timeCurrent != null) {
            if (player.blinkVisible) {
                player.timeCurrent.setVisibility(TextView.VISIBLE);
            } else {
                player.timeCurrent.setVisibility(TextView.INVISIBLE);
            }
            // The flag is flipped after it is applied, so the next run does the opposite. A null
            // view leaves the flag unchanged.
            player.blinkVisible = !player.blinkVisible;
        }
    }
}
