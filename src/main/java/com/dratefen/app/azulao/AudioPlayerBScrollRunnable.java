/*
 * Scrolls the given view to the player's saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class AudioPlayerBScrollRunnable implements Runnable {
    final Audio155439 player;
    final ScrollView scrollView;

    AudioPlayerBScrollRunnable(Audio155439 p, ScrollView s) {
        player = p;
        scrollView = s;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
