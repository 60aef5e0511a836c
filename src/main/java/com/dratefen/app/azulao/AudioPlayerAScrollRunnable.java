/*
 * Scrolls the given view to the player's saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class AudioPlayerAScrollRunnable implements Runnable {
    final Audio155437 player;
    final ScrollView scrollView;

    AudioPlayerAScrollRunnable(Audio155437 p, ScrollView s) {
        player = p;
        scrollView = s;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
