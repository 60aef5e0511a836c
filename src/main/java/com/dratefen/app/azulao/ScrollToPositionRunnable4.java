/*
 * Scrolls the given view to the trackInfoScrollY value read at run time, not at creation, keeping
 * x at 0.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {
	final Audio155440 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable4(final Audio155440 activity,
			final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public final void run() {
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
