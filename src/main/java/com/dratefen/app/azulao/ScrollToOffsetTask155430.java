/*
 * Scrolls the given ScrollView vertically to Audio155430's trackInfoScrollY, read at the moment
 * the task runs rather than when it is created.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToOffsetTask155430 implements Runnable {
    final Audio155430 activity;
    final ScrollView scrollView;

    ScrollToOffsetTask155430(Audio155430 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
