/*
 * Scrolls the given scroll view to horizontal offset zero and the screen's trackInfoScrollY, a
 * value read each time the runnable runs.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollRunnable155443 implements Runnable {
    final Audio155443 owner;
    final ScrollView scrollView;

    ScrollRunnable155443(Audio155443 audio, ScrollView scrollview) {
        owner = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
