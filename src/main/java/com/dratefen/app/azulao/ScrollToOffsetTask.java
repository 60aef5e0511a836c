/*
 * Scrolls the given ScrollView vertically to Audio155427's trackInfoScrollY, read when the task
 * runs rather than when it is created.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToOffsetTask implements Runnable {
    final Audio155427 activity;
    final ScrollView scrollView;

    ScrollToOffsetTask(Audio155427 activity2, ScrollView scrollView2) {
        activity = activity2;
        scrollView = scrollView2;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
