/*
 * When run, puts the scroll view back at the vertical offset that the activity saved, with the
 * horizontal offset at 0.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToPositionRunnable155441 implements Runnable {
	final Audio155441 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable155441(final Audio155441 activity, final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	/**
	 * Restores the saved vertical offset of the track info.
	 */
	public final void run() {
		// trackInfoScrollY is read when the runnable runs, not when it is built.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
