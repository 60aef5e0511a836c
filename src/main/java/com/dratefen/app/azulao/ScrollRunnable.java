/*
 * Restores the track info scroll view to the owner's saved vertical offset at x 0. It reads
 * trackInfoScrollY when run, not when built.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Audio155419 owner;
    final ScrollView scrollView;

    ScrollRunnable(Audio155419 audio, ScrollView scrollview) {
        owner = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
