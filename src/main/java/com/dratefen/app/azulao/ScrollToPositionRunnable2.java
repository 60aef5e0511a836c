/*
 * Scrolls the given view to the activity's saved track-info offset, reading trackInfoScrollY when
 * it runs, not when built; x stays 0.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {

    final Audio155418 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio155418 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
